/*
 * Shows the app_manager_wiki layout, opened from AppManager's info menu item, and closes itself
 * when its close button is tapped.
 */
package com.free.alpha.manager;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class AppManagerWiki extends Activity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_manager_wiki);
        Button btn_wiki_close = (Button) findViewById(R.id.btn_wiki_close);
		btn_wiki_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
            	finish();
			}
		});
    }
}
