/*
 * Robolectric tests of the services that carry the microphone block. RunningService's notification
 * button switches micDisabled; BackgroundService polls usage stats and blocks or releases for the
 * app in the foreground. MicGuard asks for MicProtection through service starts that the shadow
 * application queues, and these only take effect once MainTest.runMicProtection or deliver hands
 * them to a service, which is why blocking steps are followed by one of those and some idling.
 * Reflection resets MicGuard's private static recording flag to stand in for a process that died,
 * and reads MicProtection's static recorder to check it.
 */
package com.renneza.mglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renneza.microguard.CheckActivity;
import com.renneza.microguardfree.Main;
import com.renneza.microguardfree.MainTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * RunningService's notification toggles the block; BackgroundService blocks for an app with
 * the microphone permission in the foreground and releases for a whitelisted one.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore prefs = new PreferenceStore(app);

    @Test
    public void runningServiceNotificationTogglesTheBlock() {
        // Starts with the block on and the service marked running, so the first click on the
        // notification has to turn it off.
        prefs.putBoolean("micDisabled", true);
        prefs.putBoolean("running", true);
        RunningService service = Robolectric.buildService(RunningService.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Inflates the notification's RemoteViews into a throwaway FrameLayout and clicks its body
        // view, the same thing a tap in the shade does; the 150 ms of idling lets the toggle
        // finish.
        notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.body).performClick();
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        assertFalse(prefs.getBoolean("micDisabled", true));
        assertFalse(MicGuard.isMicBlocked(app));

        // A fresh notification is read because the service posts a new one after each toggle; this
        // second click turns the block back on, once MicProtection has been given the start.
        shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app)).findViewById(R.id.body).performClick();
        ShadowLooper.idleMainLooper();
        MainTest.runMicProtection(app);
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        assertTrue(prefs.getBoolean("micDisabled", false));
    }

    @Test
    public void aSecondRunningServiceStartTogglesOnceAndTheStopUnregisters() {
        prefs.putBoolean("micDisabled", true);
        // Two start commands reach one instance, yet a single click stops exactly one service, so
        // the click receiver is registered only once.
        ServiceController<RunningService> service = Robolectric.buildService(RunningService.class).create().startCommand(0, 1).startCommand(0, 2);
        shadowOf(service.get()).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app)).findViewById(R.id.body).performClick();
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertNull(shadowOf(app).getNextStoppedService());

        // Destroying the service leaves no receiver for the click action.
        service.destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.renneza.mglibrary.onclick")));
    }

    @Test
    public void aSecondBackgroundServiceStartKeepsOnePollLoop() {
        // After the first start and a second of polling, the size of the main queue is taken as
        // the baseline; a second start that began another poll loop would leave more messages
        // pending.
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
        int pending = queue.internalGetSize();
        service.startCommand(0, 2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(pending, queue.internalGetSize());
    }

    /**
     * Adds a daily usage record whose last use is now, so the package shows up as the most
     * recently used app.
     */
    private void foreground(String packageName) {
        long now = System.currentTimeMillis();
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(packageName).setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
    }

    @Test
    public void backgroundServiceBlocksForMicrophoneAppsAndReleasesForWhitelisted() {
        // Both apps ask for the microphone, but only the trusted one is on the whitelist.
        WhitelistTest.install(WhitelistTest.RECORDER, Manifest.permission.RECORD_AUDIO);
        WhitelistTest.install("com.example.trusted", Manifest.permission.RECORD_AUDIO);
        prefs.putStringList("whitelisted_apps", new ArrayList<>(Arrays.asList("com.example.trusted")));
        prefs.putBoolean("micDisabled", true);
        foreground(WhitelistTest.RECORDER);
        Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        // 300 ms lets a poll see the recorder in the foreground; runMicProtection then hands over
        // the MicProtection start that the block requested.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        MainTest.runMicProtection(app);
        assertTrue(MicGuard.isMicBlocked(app));

        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        // Once the whitelisted app is in the foreground, the next poll releases the block, and
        // MicProtection shows up as stopped.
        foreground("com.example.trusted");
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(MicProtection.class.getName(), stopped.getComponent().getClassName());
        assertFalse(MicGuard.isMicBlocked(app));
    }

    /** The process ended while blocked: the stored flag stays, nothing holds the microphone. */
    private void processDied() throws Exception {
        // The field is private and static, hence setAccessible and the null target.
        Field recording = MicGuard.class.getDeclaredField("recording");
        recording.setAccessible(true);
        recording.set(null, false);
        // The stored flags stay as a blocking run would leave them, while nothing records any
        // more.
        prefs.putBoolean("running", true);
        prefs.putBoolean("firstLaunch", false);
    }

    @Test
    public void afterTheProcessDiedMainAndBootBlockAgain() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        processDied();
        // The precondition: with recording cleared, the microphone counts as not blocked even
        // though the flags say running.
        assertFalse(MicGuard.isMicrophoneBlocked(app));
        // Opening Main restores the block on its own; after MicProtection gets its start, the
        // status reads device_protected.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        MainTest.runMicProtection(app);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(main.getString(R.string.device_protected), ((TextView) main.findViewById(R.id.status)).getText().toString());

        processDied();
        // The boot receiver re-blocks only for a paid user, so a subscription is set; the class
        // has no @After, so finally clears it.
        CheckActivity.__hasSubscription = 1;
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(new android.content.ComponentName(app, BootUpReceiver.class)));
            ShadowLooper.idleMainLooper();
            MainTest.runMicProtection(app);
            ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
            assertTrue(MicGuard.isMicrophoneBlocked(app));
        } finally {
            CheckActivity.__hasSubscription = 0;
        }
    }

    /** Hands each MicProtection start that MicGuard asked for to the one running service. */
    private static void deliver(Application app, ServiceController<MicProtection> service) {
        // Drains every queued service start and turns each MicProtection one into a startCommand
        // on the single controller; other starts are thrown away.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (MicProtection.class.getName().equals(i.getComponent().getClassName())) service.startCommand(0, 1);
        // Lets the work the start commands posted run.
        ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
    }

    @Test
    public void aSecondBlockKeepsTheOneRecorderAndTheReleaseStopsIt() throws Exception {
        // Clears leftovers so deliver only sees the starts this test causes.
        shadowOf(app).clearStartedServices();
        ServiceController<MicProtection> service = Robolectric.buildService(MicProtection.class).create();
        MicGuard.blockMicrophone(app);
        deliver(app, service);
        // recorder is a static field on MicProtection, read with a null target.
        Field recorder = MicProtection.class.getDeclaredField("recorder");
        recorder.setAccessible(true);
        AudioRecord first = (AudioRecord) recorder.get(null);
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, first.getRecordingState());

        // A second block reaches the same service. Once the release stops it and destroy runs, the
        // first AudioRecord stops, which shows it was still the one held.
        MicGuard.blockMicrophone(app);
        deliver(app, service);
        MicGuard.releaseMicrophone(app);
        assertEquals(MicProtection.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, first.getRecordingState());
    }
}
