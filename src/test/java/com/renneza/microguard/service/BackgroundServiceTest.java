/*
 * Starts BackgroundService under Robolectric and checks when it holds the microphone and when it
 * lets go. The cases are a stop, a call, a whitelisted foreground app with the paid flag, the
 * notification button, tile and home screen widget, the auto-protection time and a shortcut
 * launch. Each test first sets the static paid flags, TinyDB settings and shadow system services,
 * then starts the service and moves the main looper's clock with idle. Results are read from the
 * service's private protection field, the saved state, the day's Statistics and the posted
 * notifications.
 */
package com.renneza.microguard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.service.quicksettings.Tile;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.R;
import com.renneza.microguard.TinyDB;
import com.renneza.microguard.modules.protection.Protection;
import com.renneza.microguard.modules.tile.ToggleTileService;
import com.renneza.microguard.modules.widget.HomeScreenWidget;
import com.renneza.microguard.utility.ShortcutHelper;
import com.renneza.microguard.utility.Statistics;
import com.renneza.microguard.utility.Utility;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * ShadowWidgets replaces Robolectric's AppWidgetManager shadow for every test here, so widget
 * updates sent by provider reach the widget that the toggle test creates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundServiceTest.ShadowWidgets.class)
public class BackgroundServiceTest {
    private static final String APP = "com.example.recorder";

    /**
     * Robolectric's AppWidgetManager drops updates by provider; here they reach its widgets.
     */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgets extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Looks up every widget id of the provider and passes them to the id-based overload,
            // which applies the views to each widget so getViewFor shows them.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private Application app;
    /**
     * Kept so tearDown can destroy the service; a test that destroys it itself sets this to null.
     */
    private ServiceController<BackgroundService> controller;

    @Before
    public void setUp() throws Exception {
        // services of other test classes that were never destroyed stay subscribed to the
        // default EventBus: a fresh one reaches only this test's service
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // With the static field null, EventBus.getDefault builds a new instance on its next call.
        bus.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // The static paid flags are reset because the whitelist test sets __hasPro to 1, and that
        // value would carry into later tests.
        CheckActivity.__hasPro = 0;
        CheckActivity.__hasSubscription = 0;
        // Lets the service enqueue its unique periodic work and lets the first test query it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.destroy();
    }

    /**
     * Grants the microphone permission, whose absence makes the service stop itself, and stores
     * the wanted protection state under micDisabled. It then creates and starts the service with
     * start id 1 and idles 100 ms so its posted work runs.
     */
    private BackgroundService start(boolean protection) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        new TinyDB(app).putBoolean("micDisabled", protection);
        controller = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        idle(100);
        return controller.get();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Reads the service's private protection instance by reflection. Its answer tracks the held
     * microphone, while the static Protection.isEnabled(app) tracks the saved wanted state, and
     * the whitelist test shows the two can differ.
     */
    private boolean recording() throws Exception {
        Field protection = BackgroundService.class.getDeclaredField("protection");
        protection.setAccessible(true);
        return ((Protection) protection.get(controller.get())).isEnabled(true);
    }

    /**
     * An app that records, in the foreground, with usage access and Deep Detective on.
     */
    private void foregroundRecorderApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = APP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = APP;
        // The package both requests RECORD_AUDIO and has it granted.
        info.requestedPermissions = new String[]{Manifest.permission.RECORD_AUDIO};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(info);
        ((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The app op just above allows usage access for this app's uid, and enable_deepdetective
        // is switched on.
        new TinyDB(app).putBoolean("enable_deepdetective", true);
        toForeground(APP);
    }

    private void toForeground(String packageName) {
        // The timestamp is 1 ms in the past, so the event falls before the current fake time.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(packageName, System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    private List<String> logEvents() {
        // Collects the event texts of today's Statistics log, in the order the log keeps them.
        List<String> events = new ArrayList<>();
        for (Statistics.Logfile entry : Statistics.get(app, new Date()).logfile)
            events.add(entry.getEvent());
        return events;
    }

    @Test
    public void holdsMicrophoneWhileProtectionIsOn() throws Exception {
        start(true);
        // 40 is the foreground notification id; the stop test checks that the same id is gone
        // after destroy.
        assertEquals(40, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertTrue(recording());
        // the periodic check that restarts a stopped service
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("check-background-service").get().size());

        // Turning protection off this way clears both the held microphone and the saved state and
        // writes the unprotected entry into the log.
        controller.get().stopProtection(false);
        assertFalse(recording());
        assertFalse(Protection.isEnabled(app));
        assertTrue(logEvents().contains(app.getString(R.string.main_device_unprotected)));
    }

    @Test
    public void stopsItselfWithoutMicrophonePermission() {
        // No permission is granted and start is not used, so the service stops itself on its first
        // command and posts notification 60 with the permission text.
        controller = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.missing_micro_permission),
                shadowOf(manager).getNotification(60).extras.getString(android.app.Notification.EXTRA_TEXT));
        // declared in the manifest, granted or not; an undeclared one is not
        Utility.AppPermission own = new Utility.AppPermission(app, app.getPackageName());
        assertTrue(own.manifest(Manifest.permission.RECORD_AUDIO));
        assertFalse(own.manifest(Manifest.permission.CAMERA));
    }

    @Test
    public void stopActionEndsTheServiceAndItsNotification() {
        start(true);
        // The STOP action reaches the running service as a second start command, with id 2.
        controller.withIntent(new Intent("STOP")).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // The service is destroyed here so the notification can be checked afterwards; null keeps
        // tearDown from destroying it twice.
        controller = null;
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(40));
    }

    @Test
    public void callPausesProtectionAndLeavingResumesIt() throws Exception {
        foregroundRecorderApp();
        // unpaid, the whitelist is empty for the service: the listed app is blocked and reported
        new TinyDB(app).putListString("whitelisted_apps", new ArrayList<>(Collections.singletonList(APP)));
        start(true);
        assertTrue(recording());
        // Blocking the listed app adds it to today's blockedApps and logs the blocker text, a
        // space and the package name.
        assertTrue(Statistics.get(app, new Date()).blockedApps.contains(APP));
        assertTrue(logEvents().contains(app.getString(R.string.deepDetectiveStd_blockerFor) + " " + APP));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setMode(AudioManager.MODE_IN_CALL);
        // This gives 1000 ms of fake time for the service to react to the call mode.
        idle(1000);
        assertFalse(recording());
        assertTrue(logEvents().contains(app.getString(R.string.main_device_unprotected)));

        audio.setMode(AudioManager.MODE_NORMAL);
        idle(1000);
        assertTrue(recording());
        assertTrue(Protection.isEnabled(app));
        assertEquals(app.getString(R.string.main_device_protected), logEvents().get(0));
    }

    @Test
    public void whitelistedAppPausesProtectionWithPro() throws Exception {
        // With the paid flag set, the whitelist applies, unlike in the test above.
        CheckActivity.__hasPro = 1;
        foregroundRecorderApp();
        new TinyDB(app).putListString("whitelisted_apps", new ArrayList<>(Collections.singletonList(APP)));
        start(true);
        // a silent pause: the microphone is free, the wanted state stays on
        assertFalse(recording());
        assertTrue(Protection.isEnabled(app));

        idle(100);
        toForeground("com.example.notes");
        // After another app comes to the foreground, 300 ms is enough for the microphone to be
        // held again.
        idle(300);
        assertTrue(recording());
    }

    @Test
    public void notificationTileAndWidgetToggleProtection() throws Exception {
        start(true);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // This widget belongs to HomeScreenWidget, and its updates reach it through ShadowWidgets.
        int widgetId = shadowOf(widgets).createWidget(HomeScreenWidget.class, R.layout.widget_homescreen);

        // the foreground notification's protection button
        shadowOf(controller.get()).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app))
                .findViewById(R.id.widgetProtection).performClick();
        idle(100);
        assertFalse(recording());
        assertFalse(Protection.isEnabled(app));

        // the tile, while the service runs
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BackgroundService.class);
        // Only the shadow's running-services list is set here; the tile is built directly and told
        // it is listening.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        ToggleTileService tile = Robolectric.buildService(ToggleTileService.class).create().get();
        tile.onStartListening();
        // The tile is inactive because the notification button switched protection off.
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        idle(100);
        assertTrue(recording());
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        ImageView image = shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.update);
        // The widget shows the protected icon after the tile click, so that update reached it
        // through ShadowWidgets.
        assertEquals(R.mipmap.ic_widget_protected, shadowOf(image.getDrawable()).getCreatedFromResId());

        // the home screen widget
        app.sendBroadcast(new Intent(app, HomeScreenWidget.class).setAction(Utility.IntentFilter.homeWidget(app)));
        idle(100);
        assertFalse(recording());
        // The widget broadcast turns protection off, and both the tile and the widget follow.
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        image = shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.update);
        assertEquals(R.mipmap.ic_widget_unprotected, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void toggledOffProtectionReArmsAfterAutoProtectionTime() throws Exception {
        start(true);
        // The toggle broadcast is limited to this app's package.
        app.sendBroadcast(new Intent(Utility.IntentFilter.toggleProtection(app)).setPackage(app.getPackageName()));
        idle(100);
        assertFalse(recording());
        // 300000 ms is five minutes: with no savekey_autotoggletime stored, protection is back on
        // within that span.
        idle(300000);
        assertTrue(recording());
        assertTrue(Protection.isEnabled(app));

        // -1: never again
        new TinyDB(app).putInt("savekey_autotoggletime", -1);
        app.sendBroadcast(new Intent(Utility.IntentFilter.toggleProtection(app)).setPackage(app.getPackageName()));
        // 3600000 ms is one hour, and the microphone stays free the whole time.
        idle(3600000);
        assertFalse(recording());
    }

    @Test
    public void shortcutLaunchKeepsProtectionWithoutPro() throws Exception {
        foregroundRecorderApp();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName main = new ComponentName(APP, APP + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        // An anonymous IntentFilter subclass whose initializer adds the launcher category, so the
        // activity answers MAIN with LAUNCHER.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, new IntentFilter(Intent.ACTION_MAIN) {{
            addCategory(Intent.CATEGORY_LAUNCHER);
        }});
        start(true);

        // ShortcutHelper receives the package name to launch.
        Robolectric.buildActivity(ShortcutHelper.class, new Intent().putExtra("package_name", APP)).create();
        idle(100);
        assertEquals(APP, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // Without the paid flag, the launch leaves protection holding the microphone.
        assertTrue(recording());
    }
}
