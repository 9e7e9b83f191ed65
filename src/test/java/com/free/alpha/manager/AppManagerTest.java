/*
 * Drives the app-list screen through Robolectric against a faked package manager. Before each test
 * two downloaded apps are registered, each backed by a small APK file in a temporary folder. Each
 * test then starts the screen, finds list rows by their label, and clicks rows, buttons, menu
 * items and dialogs. Results are checked through the shadows' records of toasts, dialogs and
 * started intents, and through the copies the backups write under external storage. Backups that
 * run on a worker thread are awaited by polling the main looper until their progress dialog
 * closes, and the static helpers are also used by ScreensTest.
 */
package com.free.alpha.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** AppManager, the launcher screen, with fake downloaded apps installed. */
@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
    /**
     * Holds the fake APK files; JUnit creates a fresh folder for each test and deletes it
     * afterwards, so files from one test never reach the next.
     */
    @Rule public TemporaryFolder apks = new TemporaryFolder();

    private File alphaApk;
    private File betaApk;

    /**
     * Runs before every test, so each test starts with Alpha and Beta installed next to the app
     * under test; their byte contents differ so that a copy can be matched to its source.
     */
    @Before
    public void installApps() throws IOException {
        alphaApk = install("com.example.alpha", "Alpha", ApplicationInfo.FLAG_INSTALLED, "alpha bytes");
        betaApk = install("com.example.beta", "Beta", ApplicationInfo.FLAG_INSTALLED, "beta bytes");
    }

    /**
     * Writes content into a new file named after the label, then registers a package whose
     * sourceDir and publicSourceDir both point at that file. TemporaryFolder.newFile fails on a
     * name that already exists, so a label can be installed only once per test.
     */
    private File install(String packageName, String label, int flags, String content) throws IOException {
        File apk = apks.newFile(label + ".apk");
        Files.write(apk.toPath(), content.getBytes("UTF-8"));
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        app.nonLocalizedLabel = label;
        app.flags = flags;
        app.sourceDir = app.publicSourceDir = apk.getPath();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = label + " 1.0";
        // The version code is the label's length, so Alpha gets 5, which the more-options test
        // expects to see.
        info.versionCode = label.length();
        info.applicationInfo = app;
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        // installPackage adds FLAG_INSTALLED; keep the flags as given.
        packages.getInternalMutablePackageInfo(packageName).applicationInfo.flags = flags;
        return apk;
    }

    /** Gives an installed package a launcher activity. */
    static ComponentName launcher(String packageName) {
        // Registers an activity plus a MAIN/LAUNCHER intent filter, so a query for the package's
        // launcher activity resolves to this component; packages not passed through here have no
        // launcher entry.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
        return main;
    }

    static AppManager start() {
        // setup() takes the activity through create, start, resume and visible, so its list and
        // views are ready when it is returned.
        return Robolectric.buildActivity(AppManager.class).setup().get();
    }

    /**
     * Builds every row afresh from the adapter, passing no view to reuse, and returns the first
     * row whose top text equals label; if no row matches, an AssertionError fails the test.
     */
    static View row(AppManager activity, String label) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.top_view)).getText().toString().equals(label))
                return row;
        }
        throw new AssertionError("no row " + label);
    }

    static File backup(String folder, String label) {
        // Resolves to external storage, then the folder, then label plus ".apk", so Alpha in the
        // default folder is that folder's Alpha.apk.
        return new File(Environment.getExternalStorageDirectory(), folder + File.separator + label + ".apk");
    }

    private void assertBackedUp(File apk, String label) throws IOException {
        // Compares the full byte contents, so a copy of the wrong app or a partial copy fails.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(backup("ORDO - AppBackup", label).toPath()));
    }

    /** Waits for the backup thread's last message, handled on the main looper. */
    private static void awaitBackup(Dialog dialog) throws InterruptedException {
        // The copy runs on another thread, so idling the looper once could return before that
        // thread posts. The loop sleeps briefly, runs whatever was posted, and stops when the
        // dialog is dismissed or after ten seconds, in which case the assertion below fails.
        long deadline = System.currentTimeMillis() + 10000;
        while (dialog.isShowing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(dialog.isShowing());
    }

    @Test
    public void listsDownloadedAppsOnly() throws IOException {
        install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_HAS_CODE, "s");
        install("com.example.updated", "Updated", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, "u");
        install("com.example.noflags", "NoFlags", 0, "n");
        // Uninstalled but its data kept: no FLAG_INSTALLED.
        install("com.example.gone", "Gone", ApplicationInfo.FLAG_HAS_CODE, "g");
        AppManager activity = start();

        // Four is the three apps present by default (the backup-all test's 3 out of 3) plus Gone.
        // So System, Updated and NoFlags are left out, while Gone is kept even though it lacks
        // FLAG_INSTALLED.
        assertEquals("You have 4 downloaded apps",
                ((TextView) activity.findViewById(R.id.backup_label)).getText().toString());
        assertEquals(4, activity.getListView().getAdapter().getCount());
        View alpha = row(activity, "Alpha");
        assertEquals("Version: Alpha 1.0", ((TextView) alpha.findViewById(R.id.txt_version)).getText().toString());
        // Each row must carry an icon drawable.
        assertNotNull(((ImageView) alpha.findViewById(R.id.row_image)).getDrawable());
        row(activity, "Beta");
        // Gone's row still shows its version even though the app is no longer installed.
        assertEquals("Version: Gone 1.0", ((TextView) row(activity, "Gone").findViewById(R.id.txt_version)).getText().toString());
    }

    @Test
    public void backupAllButtonCopiesEveryApk() throws Exception {
        AppManager activity = start();
        ((View) activity.findViewById(R.id.backup_button_all)).performClick();
        // The button shows a progress dialog at once; it is captured here because the finished
        // backup dismisses it and then only its final message remains to check.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        awaitBackup(dialog);

        assertBackedUp(alphaApk, "Alpha");
        assertBackedUp(betaApk, "Beta");
        // The count covers Alpha, Beta and the app under test, so the message reads 3 out of 3.
        assertEquals("3 out of 3 apps backed up",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The toast names the default backup folder, using the path the app reports.
        assertEquals("Apps backed-up to /sdcard/ORDO - AppBackup", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backupAllMenuAsksFirst() throws Exception {
        AppManager activity = start();
        shadowOf(activity).clickMenuItem(R.id.backup_all);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Backup all?", shadowOf(ask).getTitle().toString());
        // Cancelling closes the question without copying anything; idling the looper lets the
        // dismissal run before it is checked.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertFalse(backup("ORDO - AppBackup", "Alpha").exists());

        // Asking again and accepting starts the same threaded backup as the button, whose progress
        // dialog is then the latest dialog.
        shadowOf(activity).clickMenuItem(R.id.backup_all);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitBackup(ShadowDialog.getLatestDialog());
        assertBackedUp(alphaApk, "Alpha");
        assertBackedUp(betaApk, "Beta");
    }

    @Test
    public void rowSaveBacksUpOneAppOrTellsOfFailure() throws IOException {
        // A forward-locked app: its public part is not the APK that is copied.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.example.alpha")
                .applicationInfo.publicSourceDir = apks.newFile("public.apk").getPath();
        AppManager activity = start();
        row(activity, "Alpha").findViewById(R.id.imgbtn_save).performClick();
        // The copy matches alphaApk, so the saved file comes from sourceDir and not from the empty
        // public file.
        assertBackedUp(alphaApk, "Alpha");
        // Only the clicked row's app is copied.
        assertFalse(backup("ORDO - AppBackup", "Beta").exists());
        assertEquals("App backed up to; /sdcard/ORDO - AppBackup", ShadowToast.getTextOfLatestToast());

        // With Beta's source file deleted the copy cannot be read, which drives the failure toast.
        assertTrue(betaApk.delete());
        row(activity, "Beta").findViewById(R.id.imgbtn_save).performClick();
        assertEquals("Failed to backup app,\nThe app maybe Copyright protected!", ShadowToast.getTextOfLatestToast());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void moreOptionsShowsTheAppAndStartsItsIntents() throws IOException {
        // Only Alpha gets a launcher activity; Gone, installed next, has none, so its Start button
        // later starts nothing.
        ComponentName main = launcher("com.example.alpha");
        install("com.example.gone", "Gone", ApplicationInfo.FLAG_HAS_CODE, "g");
        AppManager activity = start();
        View alpha = row(activity, "Alpha");
        alpha.findViewById(R.id.imgbtn_more).performClick();
        Dialog more = ShadowDialog.getLatestDialog();
        assertEquals("Alpha", text(more, R.id.more_name));
        assertEquals("Package: com.example.alpha", text(more, R.id.more_package));
        assertEquals("Version: Alpha 1.0", text(more, R.id.more_version_name));
        // 5 is the length of the label Alpha, which install sets as the version code.
        assertEquals("Version Code: 5", text(more, R.id.more_version_code));

        // Each button starts one intent, read back in order: the launcher component, a delete
        // request for the package URI, and the store details page.
        more.findViewById(R.id.btn_start).performClick();
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
        more.findViewById(R.id.btn_uninstall).performClick();
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(Uri.parse("package:com.example.alpha"), uninstall.getData());
        more.findViewById(R.id.btn_open_store).performClick();
        assertEquals(Uri.parse("market://details?id=com.example.alpha"), shadowOf(activity).getNextStartedActivity().getData());

        // Before any backup exists, Install starts nothing and only shows a toast; after the row's
        // save button writes the copy, Install views that copy as an APK.
        more.findViewById(R.id.btn_install).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("This app hasn't been backed up yet...", ShadowToast.getTextOfLatestToast());
        alpha.findViewById(R.id.imgbtn_save).performClick();
        more.findViewById(R.id.btn_install).performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(backup("ORDO - AppBackup", "Alpha")), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // Uninstalled with its data kept, and no launcher activity.
        row(activity, "Gone").findViewById(R.id.imgbtn_more).performClick();
        Dialog gone = ShadowDialog.getLatestDialog();
        assertEquals("Version: Gone 1.0", text(gone, R.id.more_version_name));
        gone.findViewById(R.id.btn_start).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * commit() writes synchronously, so the value is stored before the next started activity reads
     * it.
     */
    private static void theme(String theme) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("theme", theme).commit();
    }

    @Test
    public void themesPickBackgroundTextsAndIcons() {
        theme("holo_dark");
        AppManager dark = start();
        // The stored theme name picks the activity's theme resource.
        assertEquals(R.style.dark, (int) shadowOf(dark).callGetThemeResId());
        View layout = (View) dark.findViewById(R.id.app_manager_linearlayout);
        // The dark theme pairs a black background with white row texts and the light save icon.
        assertEquals(Color.BLACK, ((ColorDrawable) layout.getBackground()).getColor());
        View alpha = row(dark, "Alpha");
        assertEquals(Color.WHITE, ((TextView) alpha.findViewById(R.id.top_view)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) alpha.findViewById(R.id.txt_version)).getCurrentTextColor());
        assertEquals(R.drawable.m_save_light,
                shadowOf(((ImageButton) alpha.findViewById(R.id.imgbtn_save)).getDrawable()).getCreatedFromResId());

        theme("holo_light");
        AppManager light = start();
        assertEquals(R.style.light, (int) shadowOf(light).callGetThemeResId());
        // The menu is built by hand, calling create and then prepare as the framework does, so its
        // icons can be read without opening it.
        RoboMenu menu = new RoboMenu(light);
        light.onCreateOptionsMenu(menu);
        light.onPrepareOptionsMenu(menu);
        // The light theme uses the dark menu icons.
        assertEquals(R.drawable.m_folder_info_dark, shadowOf(menu.findItem(R.id.info).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.m_saveall_dark, shadowOf(menu.findItem(R.id.backup_all).getIcon()).getCreatedFromResId());
    }

    @Test
    public void menuOpensSettingsAndInfoAndHomeFinishes() {
        AppManager activity = start();
        // Info opens the wiki on top and leaves this screen running, while settings finishes it;
        // ScreensTest checks that settings starts a fresh app list on the way back.
        shadowOf(activity).clickMenuItem(R.id.info);
        ScreensTest.next(activity, AppManagerWiki.class);
        assertFalse(activity.isFinishing());
        shadowOf(activity).clickMenuItem(R.id.settings);
        ScreensTest.next(activity, AppManagerSettings.class);
        assertTrue(activity.isFinishing());

        AppManager other = start();
        // The home item finishes the screen.
        shadowOf(other).clickMenuItem(android.R.id.home);
        assertTrue(other.isFinishing());
    }
}
