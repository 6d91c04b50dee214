/*
 * Robolectric tests drive StartActivity inside the real DeviceStatus application. Each test first
 * writes its stored state (flags, threats, updater URL) through TinyDB and then restarts the app,
 * so the app loads that state. launch marks the terms as accepted, creates BackgroundService by
 * hand and registers its binder for binding, then builds the activity and drains the main looper.
 * install puts fake packages into the shadow package manager, each backed by a temporary APK file.
 * The static subscription flag in CheckActivity is reset after each test.
 */
package com.renneza.microguard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renneza.deepdetective.Helper;
import com.renneza.deepdetective.spyware.Spyware;
import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.DeviceStatus;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;
import com.renneza.microguard.R;
import com.renneza.microguard.TinyDB;
import com.renneza.microguard.modules.protection.Protection;
import com.renneza.microguard.service.BackgroundService;
import com.renneza.stubs.UpdateServer;

import org.achartengine.GraphicalView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * The tests read the application's own state through this field, such as mainIsVisible,
     * isSafe() and getThreats().
     */
    private DeviceStatus app;
    /**
     * Writes go to the same application context the restarted app reads from, so values stored
     * here before startApp are what the app sees.
     */
    private TinyDB tinyDB;

    @Before
    public void setUp() {
        // The cast throws ClassCastException if the test application is not a DeviceStatus.
        app = (DeviceStatus) RuntimeEnvironment.getApplication();
        tinyDB = new TinyDB(app);
        // The app start enqueues the unique "ps-updater-worker" work, so the test WorkManager must
        // exist before any startApp call.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // Granted up front so the activity under test finds both permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    @After
    public void tearDown() {
        // The flag is static and outlives the test instance; zeroing it stops a test that set it
        // to 1 from leaking a subscription into later tests.
        CheckActivity.__hasSubscription = 0;
    }

    /**
     * DeviceStatus is a static singleton that outlives the Application of an earlier test: start
     * it again so it loads this test's stored threats.
     */
    private void startApp() throws Exception {
        Helper.restartApp(app);
    }

    /**
     * A later run: terms accepted. The service is created as the system would on the start
     * request, and binding hands out its binder.
     */
    private StartActivity launch(Intent intent) throws Exception {
        // With firstLaunch still unset, StartActivity opens ActivityTerms2 for result, as the
        // first test shows; both flags are stored before the restart so the app reads them.
        tinyDB.putBoolean("firstLaunch", false);
        tinyDB.putBoolean("firstAsk", false);
        startApp();
        // The service is built and created directly rather than from the activity's start request.
        BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
        // Registers the binder returned by onBind for this component, so a bindService call from
        // the activity connects to this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class), service.onBind(intent));
        // setup() takes the activity through create, start and resume.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        // Work the activity posted during setup runs only once the paused main looper is drained.
        idle();
        return activity;
    }

    private static void idle() {
        // Runs every task queued on the main looper up to now; tasks posted later by background
        // threads need another call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is absent.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void install(String... packages) throws Exception {
        for (String pkg : packages) {
            // The file holds the package name as its bytes, so publicSourceDir names a real,
            // non-empty file on disk; deleteOnExit removes it when the JVM ends.
            File apk = File.createTempFile(pkg, ".apk");
            apk.deleteOnExit();
            Files.write(apk.toPath(), pkg.getBytes());
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.publicSourceDir = apk.getPath();
            // The package is registered with the shadow package manager, so lookups by name
            // succeed until deletePackage is called.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    @Test
    public void firstRunAsksForTheTermsAndALaterRunShowsTheMainScreen() throws Exception {
        // No flags are written here, so this is a first run.
        startApp();
        StartActivity first = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The first run starts the terms screen for result.
        ShadowActivity.IntentForResult terms = shadowOf(first).getNextStartedActivityForResult();
        assertEquals(ActivityTerms2.class.getName(), terms.intent.getComponent().getClassName());

        StartActivity main = launch(new Intent());
        // A later run with the terms accepted starts nothing for result; instead it starts
        // BackgroundService, which the next line checks.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.main_device_unprotected), text(main, R.id.protectionTitle));
        assertEquals(app.getString(R.string.main_status_safe), text(main, R.id.mText));
        // The graph container gets an achartengine GraphicalView as its first child.
        assertTrue(((ViewGroup) main.findViewById(R.id.mGraph)).getChildAt(0) instanceof GraphicalView);
        assertTrue(app.mainIsVisible);

        // The whitelist menu entry starts ActivityWhitelist with a plain start, not for result.
        main.findViewById(R.id.menuWhitelist).performClick();
        assertEquals(ActivityWhitelist.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theToggleTurnsProtectionOnAndOffAndTheCardFollows() throws Exception {
        StartActivity main = launch(new Intent());
        View toggle = main.findViewById(R.id.switchProtection);

        // Each click flips protection; the looper drain lets the card title update before the
        // check.
        toggle.performClick();
        idle();
        assertTrue(Protection.isEnabled(app));
        assertEquals(app.getString(R.string.main_device_protected), text(main, R.id.protectionTitle));

        toggle.performClick();
        idle();
        assertFalse(Protection.isEnabled(app));
        assertEquals(app.getString(R.string.main_device_unprotected), text(main, R.id.protectionTitle));
    }

    @Test
    public void storedThreatsOfInstalledAppsAreListedAndAnUninstalledOneLeaves() throws Exception {
        install("com.example.spy");
        // The installer name is later shown as the row's source subtitle.
        app.getPackageManager().setInstallerPackageName("com.example.spy", "org.example.store");
        // Two threats are stored but only com.example.spy is installed, so the list shows a single
        // row.
        tinyDB.putListObject("found_threats", new ArrayList<>(Arrays.asList(new Spyware("com.example.spy"), new Spyware("com.example.gone"))));
        // The "show-details" extra makes the details panel visible when the activity opens.
        StartActivity main = launch(new Intent().putExtra("show-details", true));
        assertEquals(app.getString(R.string.main_status_threat), text(main, R.id.mText));
        assertEquals(View.VISIBLE, main.findViewById(R.id.details).getVisibility());
        RecyclerView list = main.findViewById(R.id.detailsList);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("org.example.store", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mSubtitleSource)).getText().toString());

        // The row's positive button asks for an uninstall of that package, started for result.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mButtonPos).performClick();
        ShadowActivity.IntentForResult uninstall = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.intent.getAction());
        assertEquals("package:com.example.spy", uninstall.intent.getDataString());

        // The package is removed before the result arrives, so the activity finds it gone and
        // drops the row, the stored threat and the threat status.
        shadowOf(app.getPackageManager()).deletePackage("com.example.spy");
        shadowOf(main).receiveResult(uninstall.intent, Activity.RESULT_OK, null);
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(app.isSafe());
        assertTrue(tinyDB.getListObject("found_threats", Spyware.class).isEmpty());
        assertEquals(app.getString(R.string.main_status_safe), text(main, R.id.mText));
    }

    /**
     * Uninstall all goes from app to app and stops at the first one the user keeps.
     */
    @Test
    public void uninstallAllGoesOnWhileAppsLeaveAndStopsAtAKeptOne() throws Exception {
        // None of the three packages has an installer name, so the source subtitle falls back to
        // R.string.unknown.
        install("com.example.a", "com.example.b", "com.example.c");
        tinyDB.putListObject("found_threats", new ArrayList<>(Arrays.asList(new Spyware("com.example.a"), new Spyware("com.example.b"), new Spyware("com.example.c"))));
        StartActivity main = launch(new Intent().putExtra("show-details", true));
        RecyclerView list = main.findViewById(R.id.detailsList);
        assertEquals(app.getString(R.string.unknown), ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mSubtitleSource)).getText().toString());
        main.findViewById(R.id.deleteAll).performClick();

        ShadowActivity.IntentForResult first = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("package:com.example.a", first.intent.getDataString());
        // Removing the package and returning RESULT_OK lets the run go on to the next request.
        shadowOf(app.getPackageManager()).deletePackage("com.example.a");
        shadowOf(main).receiveResult(first.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult second = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("package:com.example.c", second.intent.getDataString());
        // A cancel with com.example.c still installed ends the run: no further request is started,
        // and two of the three threats remain.
        shadowOf(main).receiveResult(second.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(2, app.getThreats().size());
    }

    @Test
    public void aScanNeedsASubscriptionAndThenShowsProgressUntilItEnds() throws Exception {
        install("com.example.app");
        StartActivity main = launch(new Intent());
        main.findViewById(R.id.scanStart).performClick();
        idle();
        // Without a subscription the click shows a custom toast whose toastTitle holds only_subs,
        // and no scan starts.
        assertEquals(app.getString(R.string.only_subs), ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastTitle)).getText().toString());

        // A value of 1 makes the subscription check pass for the rest of this test.
        CheckActivity.__hasSubscription = 1;
        main.findViewById(R.id.scanStart).performClick();
        String result = app.getString(R.string.device_safe);
        // The scan finishes off the main thread. The loop drains the main looper and polls up to
        // 200 times, 20 ms apart, until scanText shows device_safe; the assertion below then fails
        // with the last text seen.
        for (int i = 0; i < 200 && !text(main, R.id.scanText).equals(result); i++) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(result, text(main, R.id.scanText));
        // At the end the bar has moved past zero and is hidden.
        assertTrue(((ProgressBar) main.findViewById(R.id.scanProgress)).getProgress() > 0);
        assertEquals(View.GONE, main.findViewById(R.id.scanProgress).getVisibility());
    }

    @Test
    public void theAppStartSchedulesTheUpdateWorker() throws Exception {
        startApp();
        // get() blocks on the future; the first entry of the unique work is expected to wait as
        // ENQUEUED.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("ps-updater-worker").get();
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }

    /** The update worker's notification opens the launcher, which shows the update dialog. */
    @Test
    public void theUpdateNotificationOpensTheUpdateDialog() throws Exception {
        // Re-initialising with a SynchronousExecutor makes the worker run on the calling thread as
        // soon as the test driver releases it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        Path releases = Files.createTempFile("releases", ".json");
        // One release with versionCode 6600, which the dialog message later shows.
        Files.write(releases, "[{\"version\":\"6.6\",\"versionCode\":6600,\"url\":\"https://downloads.example/app.apk\"}]".getBytes());
        UpdateServer server = UpdateServer.start(releases);
        try {
            // Stored before startApp so the restarted app reads the stub server's URL.
            tinyDB.putString("module_updater_url", server.url());
            startApp();
            TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
            UUID id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("ps-updater-worker").get().get(0).getId();
            // Periodic work runs once both its constraints and its period delay are marked as met;
            // with the synchronous executor the notification is posted before the next line.
            driver.setAllConstraintsMet(id);
            driver.setPeriodDelayMet(id);
            Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);

            // The notification's PendingIntent keeps the intent it wraps; launching with it
            // reproduces a tap on the notification.
            launch(shadowOf(posted.contentIntent).getSavedIntent());
            // The message is the updater_message format filled with the version code as a string.
            String message = String.format(app.getString(R.string.updater_message), "6600");
            // The dialog appears after further posted work, so each check drains the looper and
            // looks at the newest dialog again.
            Helper.await(() -> {
                idle();
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && message.equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            });
        } finally {
            // Runs on success and on failure, so the server is stopped and the temporary file
            // removed in both cases.
            server.stop();
            Files.deleteIfExists(releases);
        }
    }
}
