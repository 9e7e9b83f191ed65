/*
 * Launches the app the way a launcher would: it asks the package manager for the package's launch
 * intent, turns its component name into an Activity class, and starts that class with the intent.
 * It then prints the screen's backup label and one "name | version" line per list row.
 */
package com.free.alpha.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app on its host, Robolectric, as a launcher would: the launcher activity comes from
 * the manifest, and what its screen shows is printed. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the manifest's launcher class is not an
        // Activity.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        System.out.println(((TextView) activity.findViewById(R.id.backup_label)).getText());
        // The list is found by the framework's list id, not by an app resource id.
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.top_view)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.txt_version)).getText());
        }
    }
}
