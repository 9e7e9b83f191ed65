/*
 * Exercises the screens other than the app list, each started through Robolectric with setup().
 * Navigation is checked by popping the shadow's queue of started intents with next() and matching
 * the class name, and closing is checked through isFinishing(). The settings test feeds the intent
 * that settings sends back into a new app list, so values written in one screen are seen to take
 * effect in the other. For the update test, a custom package manager shadow makes lookups of
 * uninstalled packages fail as they do on a device.
 */
package com.free.alpha.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;

/** The screens other than AppManager. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Generic so each test gets its screen's own type without a cast.
     */
    private static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    static Intent next(Activity activity, Class<?> expected) {
        // Pops the oldest intent not yet read, so calls must follow the order in which the screen
        // started activities; if none was started the intent is null and the test fails on it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void settingsReturnToAppManagerWithNewValues() throws Exception {
        AppManagerSettings settings = start(AppManagerSettings.class);
        ((ListPreference) settings.findPreference("theme")).setValue("holo_dark");
        ((EditTextPreference) settings.findPreference("backup_location")).setText("Elsewhere");
        // The back key finishes settings and starts the app list with an intent, which is kept
        // here to launch the app list below.
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(settings.isFinishing());
        Intent back = next(settings, AppManager.class);

        // Starting the app list from that intent shows the dark background chosen above, and
        // saving writes into the Elsewhere folder named as the backup location. The app's own row
        // is used because no fake apps are installed in this class.
        AppManager manager = Robolectric.buildActivity(AppManager.class, back).setup().get();
        View layout = (View) manager.findViewById(R.id.app_manager_linearlayout);
        assertEquals(Color.BLACK, ((ColorDrawable) layout.getBackground()).getColor());
        AppManagerTest.row(manager, "App Manager").findViewById(R.id.imgbtn_save).performClick();
        assertTrue(AppManagerTest.backup("Elsewhere", "App Manager").exists());

        AppManagerSettings home = start(AppManagerSettings.class);
        // The home item behaves like back: it finishes the screen and returns to the app list.
        shadowOf(home).clickMenuItem(android.R.id.home);
        assertTrue(home.isFinishing());
        next(home, AppManager.class);
    }

    @Test
    public void wikiCloseFinishes() {
        AppManagerWiki wiki = start(AppManagerWiki.class);
        wiki.findViewById(R.id.btn_wiki_close).performClick();
        assertTrue(wiki.isFinishing());
    }

    @Test
    public void faqOpensChangeLogAndHomeFinishes() {
        FAQ faq = start(FAQ.class);
        faq.findViewById(R.id.btn_faq_changelog).performClick();
        next(faq, ChangeLog.class);
        assertFalse(faq.isFinishing());
        shadowOf(faq).clickMenuItem(android.R.id.home);
        assertTrue(faq.isFinishing());
    }

    @Test
    public void changeLogLoadsPageWithProgressAndCloses() {
        ChangeLog log = start(ChangeLog.class);
        WebView web = (WebView) log.findViewById(R.id.web_changelog);
        assertEquals("http://changelog.example/changelog.html", shadowOf(web).getLastLoadedUrl());
        // No page is actually loaded, so progress is reported by calling the chrome client
        // directly. Below 100 a dialog titled with the percentage is shown, and at 100 it is
        // dismissed.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Loading... 40%", shadowOf(progress).getTitle().toString());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertFalse(progress.isShowing());
        log.findViewById(R.id.btn_changelog_close).performClick();
        assertTrue(log.isFinishing());
    }

    @Test
    public void settingsPrefsShowsItsPreferencesAndGoesHome() {
        SettingsPrefs prefs = start(SettingsPrefs.class);
        assertEquals("Settings", prefs.getTitle().toString());
        assertNotNull(prefs.findPreference("theme"));
        // As in settings, back finishes the screen and starts the app list.
        prefs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(prefs.isFinishing());
        next(prefs, AppManager.class);

        SettingsPrefs home = start(SettingsPrefs.class);
        shadowOf(home).clickMenuItem(android.R.id.home);
        assertTrue(home.isFinishing());
        next(home, AppManager.class);
    }

    /** Android's getPackageGids throws for a package that is not installed; Robolectric's does not. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class GidsOfInstalledOnly extends ShadowApplicationPackageManager {
        @Implementation
        protected int[] getPackageGids(String packageName) throws NameNotFoundException {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, so
            // the lookup fails before the inherited result is returned.
            getPackageInfo(packageName, 0);
            return super.getPackageGids(packageName);
        }
    }

    @Test
    @Config(shadows = GidsOfInstalledOnly.class)
    public void updateOpensStorePagesOrTheStoreApp() {
        UpdateDialog update = start(UpdateDialog.class);
        // The first button views the package's store details page.
        update.findViewById(R.id.update_play).performClick();
        Intent play = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.parse("market://details?id=com.pro.alpha.manager"), play.getData());

        // Without the store app installed, this button opens a web page. After launcher()
        // registers an activity for the store package, the same button starts that activity
        // instead.
        update.findViewById(R.id.update_appland).performClick();
        assertEquals(Uri.parse("http://appland.se/app/"), shadowOf(update).getNextStartedActivity().getData());

        ComponentName store = AppManagerTest.launcher("se.appland.market.android");
        update.findViewById(R.id.update_appland).performClick();
        assertEquals(store, shadowOf(update).getNextStartedActivity().getComponent());
    }
}
