/*
 * Preference screen for the app manager, built from R.xml.preferences and themed from the stored
 * theme preference. onApplyThemeResource applies the style for the theme key whenever the
 * framework applies the activity theme. Leaving through Back or the Up arrow starts AppManager and
 * finishes this screen. AppManager finished itself when it opened settings, so it is created anew
 * and reads the edited preferences in onCreate.
 */
package com.free.alpha.manager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class AppManagerSettings extends SherlockPreferenceActivity {
	String theme_pref;
	SharedPreferences sharedPrefs;
	@Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		// Uses the same key, default and three names as AppManager.onCreate, so both screens agree
		// on the theme.
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		theme_pref = sharedPrefs.getString("theme", "dark_actionbar");
        if (theme_pref.equalsIgnoreCase("dark_actionbar"))
        	theme.applyStyle(R.style.dark_actionbar, true);
        else if(theme_pref.equalsIgnoreCase("holo_dark"))
        	theme.applyStyle(R.style.dark, true);
        else if (theme_pref.equalsIgnoreCase("holo_light"))
        	theme.applyStyle(R.style.light, true);
    }
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("App Manager Settings");
	}
	

	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Requiring a repeat count of zero stops a held Back key from acting more than once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        { 
            Intent myIntent = new Intent(this, AppManager.class); 
            // REORDER_TO_FRONT brings an existing AppManager forward instead of stacking another
            // one, and NO_ANIMATION skips the transition.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(myIntent, 0);
    		this.finish();
    		return true;
        } 
        else
        	return super.onKeyDown(keyCode, event);
    } 
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }
    @Override 
    public boolean onOptionsItemSelected(MenuItem item)
    { 
            switch (item.getItemId())
            {
        

                case android.R.id.home:
                        Intent myIntent = new Intent(this, AppManager.class);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivityForResult(myIntent, 0);
                		this.finish();
                		return true;
                default:
                        return super.onOptionsItemSelected(item);
            }
    }
	
}
