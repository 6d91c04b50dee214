package com.renneza.mglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import com.renneza.microguardfree.MainTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Job 6: RunningService's notification toggles the block; BackgroundService blocks for an app with
 * the microphone permission in the foreground and releases for a whitelisted one.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore prefs = new PreferenceStore(app);

    @Test
    public void runningServiceNotificationTogglesTheBlock() {
        prefs.putBoolean("micDisabled", true);
        prefs.putBoolean("running", true);
        RunningService service = Robolectric.buildService(RunningService.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.body).performClick();
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        assertFalse(prefs.getBoolean("micDisabled", true));
        assertFalse(MicGuard.isMicBlocked(app));

        shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app)).findViewById(R.id.body).performClick();
        ShadowLooper.idleMainLooper();
        MainTest.runMicProtection(app);
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        assertTrue(prefs.getBoolean("micDisabled", false));
    }

    private void foreground(String packageName) {
        long now = System.currentTimeMillis();
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(packageName).setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
    }

    @Test
    public void backgroundServiceBlocksForMicrophoneAppsAndReleasesForWhitelisted() {
        WhitelistTest.install(WhitelistTest.RECORDER, Manifest.permission.RECORD_AUDIO);
        WhitelistTest.install("com.example.trusted", Manifest.permission.RECORD_AUDIO);
        prefs.putStringList("whitelisted_apps", new ArrayList<>(Arrays.asList("com.example.trusted")));
        prefs.putBoolean("micDisabled", true);
        foreground(WhitelistTest.RECORDER);
        Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        MainTest.runMicProtection(app);
        assertTrue(MicGuard.isMicBlocked(app));

        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        foreground("com.example.trusted");
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(MicProtection.class.getName(), stopped.getComponent().getClassName());
        assertFalse(MicGuard.isMicBlocked(app));
    }
}
