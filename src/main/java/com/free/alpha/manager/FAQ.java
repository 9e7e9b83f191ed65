/*
 * Shows the FAQ layout with an Up arrow that closes the screen and a button that opens the
 * ChangeLog activity.
 */
package com.free.alpha.manager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class FAQ extends SherlockActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq);
        setTitle("FAQ's");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Button btn_faq_changelog = (Button) findViewById(R.id.btn_faq_changelog);
        
        btn_faq_changelog.setOnClickListener(new View.OnClickListener(){
        	
			public void onClick(View v)
			{
				// The clicked view's context is this activity, so ChangeLog opens on top of the
				// FAQ.
				Intent myIntent = new Intent(v.getContext(), ChangeLog.class);
				startActivityForResult(myIntent, 0);
			}
        });
    }
    @Override 
    public boolean onOptionsItemSelected(MenuItem item)
    { 
        switch (item.getItemId())
        {
            // Up only finishes, which returns to whatever screen opened the FAQ.
            case android.R.id.home:
                finish();
                return true;
        	default:
                return super.onOptionsItemSelected(item);
        }
    }
}
