/*
 * Lists the user-installed apps on the device and copies their APK files into a backup folder on
 * external storage, either one app from its row or all apps at once. onCreate reads the theme and
 * folder preferences, fills mAppList through get_downloaded_apps and hands that same list to the
 * TableView adapter. The backup-all button and the backup_all menu item both run BackgroundWork
 * over mAppList on a new thread. The worker reports to mHandler, which updates and then closes the
 * ProgressDialog held in mDialog, so mDialog must be shown before the thread starts. Each row's
 * more button opens a dialog to launch, uninstall, open in the store or install the saved copy of
 * that app.
 */
package com.free.alpha.manager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AppManager extends SherlockListActivity implements OnClickListener
{
	
    /**
     * Shared by the adapter and the backup worker; it is filled in get_downloaded_apps, which
     * onCreate calls once.
     */
    private ArrayList<ApplicationInfo> mAppList;
    private PackageManager mPackMag;
    private Handler mHandler;
    /**
     * Set by either backup trigger just before the worker thread starts; the handler cancels it on
     * FINISH_PROGRESS.
     */
    private ProgressDialog mDialog;
    private TextView mAppLabel;
    /**
     * backup_location_final is backup_location under the external storage directory, with a
     * trailing separator; the per-row save button builds its path from the same directory.
     */
    String theme_pref, backup_location, backup_location_final;
    LinearLayout app_manager_linearlayout;
    /**
     * Message codes for mHandler: SET_PROGRESS carries the status text in obj, and FINISH_PROGRESS
     * carries the failure count in arg1.
     */
    @SuppressLint("SdCardPath")
    private static final int SET_PROGRESS = 0;
    private static final int FINISH_PROGRESS = 1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
            super.onCreate(savedInstanceState);
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            theme_pref = sharedPrefs.getString("theme", "dark_actionbar");
            backup_location = sharedPrefs.getString("backup_location", "ORDO - AppBackup");
            // With the default preference this gives "<external storage>/ORDO - AppBackup/", so file
            // names are appended directly after the trailing slash.
            backup_location_final = Environment.getExternalStorageDirectory() + File.separator + backup_location + File.separator;
            // setTheme has to run before setContentView for the style to reach the inflated views;
            // a value matching none of the three names keeps the activity's default theme.
            if (theme_pref.equalsIgnoreCase("dark_actionbar"))
            	setTheme(R.style.dark_actionbar);
            else if(theme_pref.equalsIgnoreCase("holo_dark"))
	        	setTheme(R.style.dark);
	        else if (theme_pref.equalsIgnoreCase("holo_light"))
	        	setTheme(R.style.light);
            setContentView(R.layout.app_manager);
            app_manager_linearlayout = (LinearLayout) findViewById(R.id.app_manager_linearlayout);
            // holo_dark also paints the root layout black, on top of the style set above.
            if (theme_pref.equalsIgnoreCase("holo_dark"))
            {
            	app_manager_linearlayout.setBackgroundColor(Color.BLACK);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle("");
            // Created on the UI thread in onCreate, so handleMessage runs there and may update
            // mDialog and show toasts even though BackgroundWork posts from its own thread.
            mHandler = new Handler()
            {
                    @Override
                    public void handleMessage(Message msg)
                    {
                            switch(msg.what)
                            {
                            case SET_PROGRESS:
                                    mDialog.setMessage((String)msg.obj);
                                    break;
                            case FINISH_PROGRESS:
                                    mDialog.cancel();
                                    // arg1 is the failure count from BackgroundWork.run, so zero
                                    // means every copy succeeded.
                                    if (msg.arg1 == 0)
                                            Toast.makeText(AppManager.this, "Apps backed-up to /sdcard/"+backup_location, Toast.LENGTH_SHORT).show();
                                    else
                                            Toast.makeText(AppManager.this, "Failed to backup "+msg.arg1+" apps", Toast.LENGTH_LONG).show();
                                    break;
                            }
                    }
            };
            mAppLabel = (TextView)findViewById(R.id.backup_label);
            Button button = (Button)findViewById(R.id.backup_button_all);
            button.setOnClickListener(this);
            mAppList = new ArrayList<ApplicationInfo>();
            mPackMag = getPackageManager();
            // get_downloaded_apps reads mPackMag and writes mAppLabel, so both must be assigned
            // first, and the list must be filled before the adapter wraps it.
            get_downloaded_apps();
            setListAdapter(new TableView());

    }

    /**
     * Bound only to the backup-all button in onCreate; it starts the same work as the backup_all
     * menu item but without a confirmation prompt, showing the dialog first because the handler
     * updates it later.
     */
    public void onClick(View view)
    {
            mDialog = ProgressDialog.show(AppManager.this, "Backing up applications", "Loading...", true, false);
            Thread all = new Thread(new BackgroundWork(mAppList));
            all.start();
    }

    
    /**
     * Copies each APK in the list into backup_location_final, naming it after the app's label. All
     * copies run in sequence on one thread, which reaches the UI only through mHandler.
     */
    private class BackgroundWork implements Runnable
    {
            /**
             * Number of bytes read and written per step of the copy loop.
             */
            private static final int BUFFER = 256;
            private ArrayList<ApplicationInfo> mDataSource;
            /**
             * Reused for every read of every file; each BackgroundWork has its own array, so two
             * workers never share one.
             */
            private byte[] mData;
            private File mDir = new File(backup_location_final);
            
            public BackgroundWork(ArrayList<ApplicationInfo> data)
            {
                    mDataSource = data;
                    mData = new byte[BUFFER];
                    // Creates the backup folder when it is absent; File.mkdir makes only the last
                    // path segment, so the external storage directory itself must already exist.
                    File d = new File(backup_location_final);
                    if (!d.exists())
     	           {
     	        	   d.mkdir();
     	        	   mDir.mkdir();
     	           }
                    else if (!mDir.exists())
     	           {
     	        	   mDir.mkdir();
     	           }
            }
            
            /**
             * A failure on one app is printed and that app is skipped. FINISH_PROGRESS is always
             * sent after the loop, so the dialog closes even if every copy failed; its arg1 is the
             * number of apps that failed.
             */
            public void run()
            {
                    // The size is read once, so the loop relies on mAppList not changing while it
                    // runs.
                    int len = mDataSource.size();
                    int failed = 0;
                    for(int i = 0; i < len; i++)
                    {
                            ApplicationInfo info = mDataSource.get(i);
                            BufferedInputStream mBuffIn = null;
                            BufferedOutputStream mBuffOut = null;
                            try
                            {
                                    // sourceDir is the path of the installed APK, which is copied
                                    // byte for byte.
                                    mBuffIn = new BufferedInputStream(new FileInputStream(info.sourceDir));
                                    // The copy is named after the app's visible label plus .apk,
                                    // so an app labelled Notes becomes Notes.apk in the backup
                                    // folder; the install button in the more dialog looks for this
                                    // same name.
                                    mBuffOut = new BufferedOutputStream(new FileOutputStream(backup_location_final+info.loadLabel(getPackageManager())+".apk"));
                                    while(true)
                                    {
                                            // read returns up to BUFFER bytes, or -1 at the end of
                                            // the file, which ends the loop; only the count
                                            // actually read is written.
                                            int read = mBuffIn.read(mData, 0, BUFFER);
                                            if(read == -1)
                                            {
                                                    break;
                                            }
                                            mBuffOut.write(mData, 0, read);
                                    }
                                    mBuffOut.flush();
                                    mBuffIn.close();
                                    mBuffOut.close();
                                    // Progress is sent only after a successful copy, so a failed
                                    // app sends none: with 5 apps and the third failing, the texts
                                    // read 1, 2, 4 and then 5 out of 5.
                                    Message msg = new Message();
                                    msg.what = SET_PROGRESS;
                                    // i is the zero-based index, so i + 1 apps are done: after the first of 5 the
                                    // text reads "1 out of 5 apps backed up".
                                    msg.obj = (i + 1) + " out of " + len + " apps backed up";
                                    mHandler.sendMessage(msg);
                            }
                            catch (FileNotFoundException e)
                            {
                                    // Raised when the APK cannot be opened or the output file
                                    // cannot be created; the app counts as failed and the loop
                                    // moves on to the next one.
                                    e.printStackTrace();
                                    failed++;
                            }
                            catch (IOException e)
                            {
                                    e.printStackTrace();
                                    failed++;
                            }
                            finally
                            {
                                    // Closes what a failed copy left open; closing a closed stream does nothing.
                                    try
                                    {
                                            if (mBuffIn != null) mBuffIn.close();
                                            if (mBuffOut != null) mBuffOut.close();
                                    }
                                    catch (IOException e)
                                    {
                                            e.printStackTrace();
                                    }
                            }
                    }
                    // obtainMessage(what, arg1, arg2) places the failure count in arg1, where the
                    // handler reads it to pick its toast.
                    mHandler.obtainMessage(FINISH_PROGRESS, failed, 0).sendToTarget();
            }
    }
    
    /**
     * Fills mAppList with installed apps that have neither FLAG_SYSTEM nor FLAG_UPDATED_SYSTEM_APP
     * set, and whose flags are not zero, then shows the count.
     */
    private void get_downloaded_apps()
    {
    	// GET_UNINSTALLED_PACKAGES also returns packages that were removed but kept their data.
    	List<ApplicationInfo> all_apps = mPackMag.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);

    	for (ApplicationInfo appInfo : all_apps) {
    		if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
    		{
    	    	if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0 && appInfo.flags != 0)
    	    	{
    	    		mAppList.add(appInfo);
    	    	}
    		}
    	 }
    	  mAppLabel.setText("You have " + mAppList.size() + " downloaded apps");

    	 
    }

    /**
     * Holds a row's child views so that a recycled row skips findViewById; it is stored as the row
     * view's tag.
     */
    private static class AppViewHolder {
		TextView top_view;
		TextView txt_version;
		ImageButton imgbtn_save;
		ImageButton imgbtn_more;
		ImageView icon;
	}
    
    
    /**
     * Adapter over mAppList, the same list BackgroundWork reads; each row is inflated from
     * tablerow_02.
     */
    private class TableView extends ArrayAdapter<ApplicationInfo> {


		private TableView() {
            super(AppManager.this, R.layout.tablerow_02, mAppList);
    }

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
            // Reads mAppList by position directly; it is the same list the adapter was given in
            // its constructor.
            final ApplicationInfo info = mAppList.get(position);
            PackageInfo pinfo = null;
    		AppViewHolder holder = null;
			try {
				// pinfo is used only for the version name shown in the row.
				pinfo = AppManager.this.getPackageManager().getPackageInfo(info.packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			} catch (NameNotFoundException e1) {
				e1.printStackTrace();
			}
    		
    		
    		// Views are inflated and cached only for a new row, while a recycled row takes its
    		// holder back from the tag.
    		if (convertView == null) {
    			
    			convertView = getLayoutInflater().inflate(R.layout.tablerow_02, parent, false);
    			holder = new AppViewHolder();
    			holder.imgbtn_save = (ImageButton) convertView.findViewById(R.id.imgbtn_save);
    			holder.imgbtn_more = (ImageButton) convertView.findViewById(R.id.imgbtn_more);
    			holder.top_view = (TextView) convertView.findViewById(R.id.top_view);
    			holder.txt_version = (TextView) convertView.findViewById(R.id.txt_version);
    			holder.icon = (ImageView) convertView.findViewById(R.id.row_image);
    			holder.icon.setMaxHeight(40);
    			convertView.setTag(holder);
    			
    		}
    		else {
    			
    			holder = (AppViewHolder) convertView.getTag();
    		}
    		// The listeners are set on every call, not only at inflation, because a recycled row
    		// now shows a different app and each listener must capture this position's info.
    		holder.imgbtn_more.setOnClickListener(new OnClickListener() 
    		{
    			public void onClick(View view)
    			{
    				// A new dialog is built on each tap from app_manager_more and filled with this
    				// app's name, package, version and icon.
    				final Dialog more_dialog=new Dialog(AppManager.this);
    				more_dialog.setContentView(R.layout.app_manager_more);
    				more_dialog.setTitle("More Options");
    				more_dialog.setCancelable(true);
    				PackageInfo version_info = null;
    				try {
						version_info = AppManager.this.getPackageManager().getPackageInfo(info.packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					} 
    				TextView more_name = (TextView) more_dialog.findViewById(R.id.more_name);
    				TextView more_package = (TextView) more_dialog.findViewById(R.id.more_package);
    				TextView more_version_name = (TextView) more_dialog.findViewById(R.id.more_version_name);
    				TextView more_version_code= (TextView) more_dialog.findViewById(R.id.more_version_code);
    				ImageView more_icon = (ImageView) more_dialog.findViewById(R.id.more_icon);
    				try
    				{
	    				// Falls back to the launcher icon when the package can no longer be found.
	    				more_icon.setImageDrawable(mPackMag.getApplicationIcon(info.packageName));
    				}
    				catch (NameNotFoundException e)
    				{
    					more_icon.setImageResource(R.drawable.ic_launcher);
    				}
    				if (theme_pref.equalsIgnoreCase("holo_dark"))
    				{
    					more_name.setTextColor(Color.WHITE);
    					
    				}
    				more_name.setText(info.loadLabel(mPackMag));
    				more_package.setText("Package: "+info.packageName);
    				more_version_name.setText("Version: "+version_info.versionName);
    				more_version_code.setText("Version Code: "+version_info.versionCode);
    				Button btn_start = (Button) more_dialog.findViewById(R.id.btn_start);
    				btn_start.setOnClickListener(new View.OnClickListener() {
    					public void onClick(View v)
    					{
    						Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(info.packageName);
    						// An app with no launcher activity has no launch intent, and nothing starts.
    						if (LaunchIntent != null)
    							startActivity(LaunchIntent);
    					}
    				});
    				Button btn_uninstall = (Button) more_dialog.findViewById(R.id.btn_uninstall);
    				btn_uninstall.setOnClickListener(new View.OnClickListener() {
    					public void onClick(View v)
    					{
    						// ACTION_DELETE with a package: URI asks the system to uninstall that
    						// package, and the user confirms in the system's own prompt.
    						Uri packageURI = Uri.parse("package:"+info.packageName);
    						Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
    						startActivity(uninstallIntent);
    					}
    				});
    				Button btn_open_store = (Button) more_dialog.findViewById(R.id.btn_open_store);
    				btn_open_store.setOnClickListener(new View.OnClickListener() {
    					public void onClick(View v)
    					{
    						Intent intent = new Intent(Intent.ACTION_VIEW);
    						// The market: scheme opens this package's details page in whichever
    						// installed app handles that scheme.
    						intent.setData(Uri.parse("market://details?id="+info.packageName));
    						startActivity(intent);
    					}
    				});
    			
    				Button btn_install = (Button) more_dialog.findViewById(R.id.btn_install);
    				btn_install.setOnClickListener(new View.OnClickListener() {
    					public void onClick(View v)
    					{
    			            // This is the same name that BackgroundWork and the row's save button
    			            // write, so an earlier backup of this app made either way is found
    			            // here.
    			            File file = new File(backup_location_final+info.loadLabel(mPackMag)+".apk");
    			            if (!file.exists())
    			            {
    							Toast.makeText(AppManager.this, "This app hasn't been backed up yet...", Toast.LENGTH_SHORT).show();
    			            }
    			            else
    			            {
    			            	Intent intent = new Intent(Intent.ACTION_VIEW);
    			            	// This MIME type routes the file to the system package installer.
    			            	intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
    			            
    			            	startActivity(intent);
    			            }
    					}
    				});
    				
    				more_dialog.show();
    			}
    		});
    		
    		// Backs up just this app by copying its APK in BUFFER-sized pieces, as BackgroundWork does.
    		holder.imgbtn_save.setOnClickListener(new OnClickListener() 
    		{
    			public void onClick(View view) {
					FileInputStream inStream = null;
					FileOutputStream fos = null;
					try {
						    // fileLoc works out to backup_location_final plus the label and .apk,
						    // the same path that BackgroundWork writes.
						    String fileLoc= Environment.getExternalStorageDirectory() + File.separator + backup_location + File.separator + info.loadLabel(mPackMag) + ".apk"; 
						    File mDir = new File(backup_location_final);
						    File d = new File(Environment.getExternalStorageDirectory() + File.separator + backup_location);
						    // Creates the backup folder before the output file is opened, in the
						    // same way as the BackgroundWork constructor.
						    if (!d.exists())
		     	           {
		     	        	   d.mkdir();
		     	        	   mDir.mkdir();
		     	           }
		                    else if (!mDir.exists())
		     	           {
		     	        	   mDir.mkdir();
		     	           }							    
						     // Unlike BackgroundWork, this copy runs on the UI thread.
						     inStream = new FileInputStream(info.sourceDir);
						     byte[] buffer = new byte[BackgroundWork.BUFFER];
						     fos = new FileOutputStream(fileLoc);
						     int read;
						     while ((read = inStream.read(buffer)) != -1)
						    	 fos.write(buffer, 0, read);
						     inStream.close();
						     fos.close();								
						     Toast.makeText(AppManager.this, "App backed up to; /sdcard/"+backup_location, Toast.LENGTH_SHORT).show();
					}
					catch (IOException ex) {
						// FileNotFoundException is a subclass of IOException, so an APK that
						// cannot be opened also lands here.
						Toast.makeText(AppManager.this, "Failed to backup app,\nThe app maybe Copyright protected!", Toast.LENGTH_LONG).show();
					}
					finally {
						// Closes what a failed copy left open; closing a closed stream does nothing.
						try {
							if (inStream != null) inStream.close();
							if (fos != null) fos.close();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
    			}
    		});
    		

    		
    		
    		
    		// The dark theme turns the text white and swaps in light icons; this runs on every
    		// bind, since a recycled row keeps what it was given before.
    		if (theme_pref.equalsIgnoreCase("holo_dark"))
    		{
    			holder.top_view.setTextColor(Color.WHITE);
    			holder.txt_version.setTextColor(Color.WHITE);
    			holder.imgbtn_save.setImageResource(R.drawable.m_save_light);
    			holder.imgbtn_more.setImageResource(R.drawable.abs__ic_menu_moreoverflow_normal_holo_dark);
    		}
    		holder.top_view.setText(info.loadLabel(mPackMag));
    		
    		holder.txt_version.setText("Version: "+pinfo.versionName);
			try
			{
    			holder.icon.setImageDrawable(mPackMag.getApplicationIcon(info.packageName));
			}
			catch (NameNotFoundException e)
			{
				holder.icon.setImageResource(R.drawable.ic_launcher);
			}
    		return convertView;
		}
        
}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) { 
    	
        // onPrepareOptionsMenu and onOptionsItemSelected look up the info and backup_all items in
        // this menu.
        getSupportMenuInflater().inflate(R.menu.appbackup, menu); 
        return super.onCreateOptionsMenu(menu);
    } 
    
    /**
     * With the light theme, both items switch to their dark icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        MenuItem information = menu.findItem(R.id.info);
        MenuItem backup_all = menu.findItem(R.id.backup_all);
        // Reads the theme from preferences again instead of using theme_pref; both come from the
        // same key with the same default.
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String theme = mPrefs.getString("theme", "dark_actionbar");
        if (theme.equalsIgnoreCase("holo_light"))
        {
        	information.setIcon(R.drawable.m_folder_info_dark);
        	backup_all.setIcon(R.drawable.m_saveall_dark);
        }
        return true;
    }
    @Override 
    public boolean onOptionsItemSelected(MenuItem item)
    { 
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
        	// Settings finishes this activity, and AppManagerSettings starts AppManager again on
        	// its way back, so onCreate rereads the theme and the backup folder.
        	case R.id.settings:
                Intent menu_settings = new Intent(this, AppManagerSettings.class);
                startActivityForResult(menu_settings, 0);
                this.finish();
                return true;
        	case R.id.info:
                Intent menu_info = new Intent(this, AppManagerWiki.class);
                startActivityForResult(menu_info, 0);
                return true;
        	// Asks first; Yes shows the progress dialog and starts the same worker as the
        	// backup-all button.
        	case R.id.backup_all:
            	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            	dialog.setTitle("Backup all?");
            	dialog.setMessage("Are you sure that you want to backup all apps?");
            	dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
                            mDialog = ProgressDialog.show(AppManager.this, "Backing up applications", "Loading...", true, false);
                            Thread all = new Thread(new BackgroundWork(mAppList));
                            all.start();
            			}
                });
                dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
                          dialog.cancel();
          			}
                
                });
                dialog.show();
                return true;
            default:
        		return super.onOptionsItemSelected(item);
        }
    }
}
