/*
 * Shows a preference screen built from an XML resource and sends both the hardware Back key and
 * the action bar's Up button to AppManager, then finishes itself. Both routes build the same
 * intent with no-animation and reorder-to-front flags, so returning looks like stepping back
 * rather than opening a new screen.
 */
package com.free.alpha.manager;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class SettingsPrefs extends SherlockPreferenceActivity
{
	

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.file_manager);
		// Turns on the Up arrow, whose taps reach onOptionsItemSelected as android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Settings");
	}
	

	  public boolean onKeyDown(int keycode, KeyEvent e) 
	  {
	        boolean ret = false;

	        switch(keycode) 
	        {
	            case KeyEvent.KEYCODE_BACK:
	            	// Only the initial press navigates, so auto-repeats from a held key never
	            	// start AppManager more than once.
	            	if(e.getRepeatCount() == 0) 
	            	{
	            		Intent myIntent = new Intent(this, AppManager.class);
	                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	                    // Reorder-to-front brings an existing AppManager forward instead of stacking a
	                    // new copy.
	                    myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	                    startActivityForResult(myIntent, 0);
	                    // Finishing removes this screen from the back stack, so Back pressed in
	                    // AppManager does not return here.
	                    finish();
	                    
	                    // Returning true consumes the key, so the default Back handling does not
	                    // also run.
	                    ret = true;
	                }
	            	else
	            	{
	            		// Repeat events from a held Back key go to the default handling.
	            		ret = super.onKeyDown(keycode, e);
	            	}
	                
	                break;
	                

	            default:
	            	ret = super.onKeyDown(keycode, e);
	                break;
	        }

	        return ret;
	    }
	

	public boolean onCreateOptionsMenu(Menu optionsMenu) 
	{
		// Adds no items of its own, so the base class alone decides whether a menu is shown.
		return super.onCreateOptionsMenu(optionsMenu);
	}
	

	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean ret = false;
		
		switch(item.getItemId()) 
        {
            
			case android.R.id.home:
			{
				// Builds the same intent as the Back key path, so Up and Back lead to the same
				// place.
				Intent myIntent = new Intent(this, AppManager.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(myIntent, 0);
                finish();
				
				ret = true;
				break;
			}
			
            default:
            	ret = super.onOptionsItemSelected(item);
            	break;
        }
		
		return ret;	
	}
}
