package com.free.alpha.manager;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockActivity;

public class UpdateDialog extends SherlockActivity
{
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_dialog);
        Button update_play = (Button) findViewById(R.id.update_play);
        update_play.setOnClickListener(new View.OnClickListener()
        {
         

			public void onClick(View v) 
			{
             
             Intent intent = new Intent(Intent.ACTION_VIEW);
					// Whichever installed app handles the market scheme resolves this link. If no
					// app handles it, startActivity throws ActivityNotFoundException.
					intent.setData(Uri.parse("market://details?id=com.pro.alpha.manager"));
					startActivity(intent);
          
			}
       });
        
        Button update_appland= (Button) findViewById(R.id.update_appland);
        update_appland.setOnClickListener(new View.OnClickListener()
        {

			public void onClick(View v)
			{
				try
                {
                    if(!getPackageManager().getPackageGids("se.appland.market.android").equals(0))
                    {
                        Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("se.appland.market.android");
                        startActivity(LaunchIntent);
                    }
                }
                catch(PackageManager.NameNotFoundException e)
                {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://appland.se/app/"));
                    startActivity(i);
                    e.printStackTrace();
                }
			}
       });
    }
}
