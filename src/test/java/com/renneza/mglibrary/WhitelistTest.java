/*
 * Robolectric tests of the app lists. Whitelist shows installed packages, and PermissionApps shows
 * only those requesting RECORD_AUDIO; both flip whitelist entries through per-row lock views. A
 * fake package manager is filled through install, and AsyncTasks run inline so a list is complete
 * after one idle. Without the pro flag a lock tap shows the upsell dialog instead of changing the
 * whitelist. install, RECORDER and proDialogShown are also used by the other test classes.
 */
package com.renneza.mglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.renneza.microguard.CheckActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Whitelist lists the installed apps and PermissionApps those asking for the microphone;
 * their lock toggles stay locked without a purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class WhitelistTest {
    /**
     * A package requesting the microphone, installed by several test classes.
     */
    static final String RECORDER = "com.example.recorder";
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore prefs = new PreferenceStore(app);

    /**
     * Registers a package with the shadow package manager, with its name also set as the
     * application name; with no permissions given, the varargs array is empty, so the app does not
     * ask for the microphone.
     */
    static void install(String packageName, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Before
    public void setUp() {
        // AsyncTasks run on the calling thread, so the screens' loading tasks finish within setup
        // and idling.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // One microphone app and one app with no permissions, which is the split PermissionApps
        // filters on.
        install(RECORDER, Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET);
        install("com.example.notes");
    }

    @After
    public void tearDown() {
        // Clears the pro flag for the next test.
        CheckActivity.__hasPro = 0;
    }

    /** Taps the lock of the row showing packageName; returns whether it was listed. */
    private static boolean tapLock(ListView list, String packageName, int lockId) {
        // Items are AppInfo; getView with a null convertView builds a fresh row for the match, and
        // clicking its lock runs that row's listener.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (packageName.equals(((AppInfo) adapter.getItem(i)).getPackageName())) {
                adapter.getView(i, null, list).findViewById(lockId).performClick();
                return true;
            }
        }
        return false;
    }

    /** The upsell dialog, not the list's progress dialog, is the latest one. */
    static boolean proDialogShown() {
        // ProgressDialog is a subclass of AlertDialog, so it has to be ruled out explicitly.
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest != null && !(latest instanceof ProgressDialog);
    }

    @Test
    public void whitelistListsInstalledAppsAndLocksUnpaid() {
        // Without pro the tap opens the upsell and the app stays off the whitelist.
        Whitelist screen = Robolectric.buildActivity(Whitelist.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = screen.findViewById(R.id.listView);
        assertTrue(tapLock(list, "com.example.notes", R.id.b_lock));
        assertTrue(proDialogShown());
        assertFalse(Whitelist.isWhitelisted(app, "com.example.notes"));

        // With pro, whitelisting sets delay to 20 and removing it puts 300 back; the defaults
        // passed (300, then 0) differ from the expected values, so a missing key fails either
        // check.
        CheckActivity.__hasPro = 1;
        assertTrue(tapLock(list, "com.example.notes", R.id.b_lock));
        assertTrue(Whitelist.isWhitelisted(app, "com.example.notes"));
        assertEquals(20, prefs.getInt("delay", 300));
        tapLock(list, "com.example.notes", R.id.b_lock);
        assertFalse(Whitelist.isWhitelisted(app, "com.example.notes"));
        assertEquals(300, prefs.getInt("delay", 0));
    }

    @Test
    public void fastScrollSectionsStartBelowTheWhitelistedRows() {
        // An extra app and a whitelisted RECORDER are set up. For each section, the first row must
        // start with its letter and map back to the same section, so the whitelisted rows above
        // cannot shift the positions.
        install("alpha.app");
        prefs.putStringList("whitelisted_apps", new ArrayList<>(Arrays.asList(RECORDER)));
        Whitelist screen = Robolectric.buildActivity(Whitelist.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.listView)).getAdapter();
        Object[] letters = ((SectionIndexer) adapter).getSections();
        for (int s = 0; s < letters.length; s++) {
            int p = ((SectionIndexer) adapter).getPositionForSection(s);
            assertTrue(((AppInfo) adapter.getItem(p)).getName().toUpperCase().startsWith(letters[s].toString()));
            assertEquals(s, ((SectionIndexer) adapter).getSectionForPosition(p));
        }
    }

    @Test
    public void aRefreshKeepsTheShownRowsUntilItsScanEnds() throws Exception {
        Whitelist screen = Robolectric.buildActivity(Whitelist.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = screen.findViewById(R.id.listView);
        int shown = list.getAdapter().getCount();
        // Scans are now collected instead of run, so the refresh's scan stays pending while the
        // row count is checked.
        List<Runnable> scans = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        // mListener is private in SwipeRefreshLayout; it is read by reflection so onRefresh can be
        // called the way a pull would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.pullToRefresh))).onRefresh();
        assertEquals(shown, list.getAdapter().getCount());

        // Running the held scan and idling leaves the same number of rows.
        scans.get(0).run();
        ShadowLooper.idleMainLooper();
        assertEquals(shown, list.getAdapter().getCount());
    }

    @Test
    public void permissionAppsListsOnlyMicrophoneApps() {
        // With pro set, only RECORDER of the installed apps asks for the microphone, so one row
        // and the matching count are shown. Its toggle opens no upsell, and the whitelist is
        // checked only after pausing the screen.
        CheckActivity.__hasPro = 1;
        ActivityController<PermissionApps> controller = Robolectric.buildActivity(PermissionApps.class).setup();
        ShadowLooper.idleMainLooper();
        PermissionApps screen = controller.get();
        ListView list = screen.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("1 " + screen.getString(R.string.apps_found), ((TextView) screen.findViewById(R.id.items_found)).getText().toString());
        assertTrue(tapLock(list, RECORDER, R.id.whitelisted));
        assertFalse(proDialogShown());
        controller.pause();
        assertTrue(Whitelist.isWhitelisted(app, RECORDER));
    }
}
