/*
 * Robolectric tests that deliver explicit broadcasts to the boot, package-added and widget
 * receivers and check what each does under the licence flags held as static fields on
 * CheckActivity. Each test flips those flags between two deliveries of the same intent, so the
 * unpaid and paid outcomes are compared directly. Results are read back through PreferenceStore
 * keys and through the shadow application's queues of started and stopped services. The flags are
 * reset after each test because static state outlives a single test method.
 */
package com.renneza.mglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;

import com.renneza.microguard.CheckActivity;
import com.renneza.microguardfree.MainTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.Collections;

/**
 * BootUpReceiver, PackageAddedReceiver and MyWidgetProvider act under their gates.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * The Application for this test's sandbox; the receivers get it as their context, and its
     * shadow records the service starts and stops they trigger.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads and writes the same preference keys the receivers use, so the tests can both set up
     * and check state through it.
     */
    private final PreferenceStore prefs = new PreferenceStore(app);

    @After
    public void tearDown() {
        // Back to zero, the unpaid state, so a licence granted here cannot open the gates for a
        // later test.
        CheckActivity.__hasPro = 0;
        CheckActivity.__hasSubscription = 0;
    }

    private void send(Class<?> receiver, Intent intent) {
        // Setting the component makes the broadcast explicit, so only the named receiver gets it;
        // idling the main looper then runs its onReceive and anything it posts before the caller
        // asserts.
        app.sendBroadcast(intent.setComponent(new ComponentName(app, receiver)));
        ShadowLooper.idleMainLooper();
    }

    private boolean micProtectionStarted() {
        // Pops started-service intents until one for MicProtection turns up; the popped ones are
        // gone, so the next call only sees starts made after this one.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (MicProtection.class.getName().equals(i.getComponent().getClassName())) return true;
        return false;
    }

    @Test
    public void bootBlocksTheMicrophoneOnlyWhenPaid() {
        // Marks the app as launched before, so whether a licence is held is the only thing that
        // differs between the two boots below.
        prefs.putBoolean("firstLaunch", false);
        send(BootUpReceiver.class, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(micProtectionStarted());

        // With a subscription the same boot broadcast switches deep detective on in the
        // preferences and starts MicProtection.
        CheckActivity.__hasSubscription = 1;
        send(BootUpReceiver.class, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(prefs.getBoolean("enable_deepdetective", false));
        assertTrue(micProtectionStarted());
    }

    @Test
    public void newMicrophoneAppIsCountedOnlyWhenPaidAndDetectiveRuns() {
        // The package asks for RECORD_AUDIO, which is what makes it count as a microphone app.
        WhitelistTest.install(WhitelistTest.RECORDER, Manifest.permission.RECORD_AUDIO);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + WhitelistTest.RECORDER));
        // A fake running BackgroundService is handed to the shadow ActivityManager, so the
        // receiver finds the detective running.
        ActivityManager.RunningServiceInfo detective = new ActivityManager.RunningServiceInfo();
        detective.service = new ComponentName(app, BackgroundService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(detective));
        send(PackageAddedReceiver.class, added);
        // No pro licence yet, so the new app is not counted.
        assertEquals(0, prefs.getInt("detected_today", 0));

        // With pro the same intent raises both counters to 1, records the package as last blocked
        // and adds it to today's BlockHistory event.
        CheckActivity.__hasPro = 1;
        send(PackageAddedReceiver.class, added);
        assertEquals(1, prefs.getInt("detected_today", 0));
        assertEquals(1, prefs.getInt("detected_overall", 0));
        assertEquals(Collections.singletonList(WhitelistTest.RECORDER), prefs.getStringList("last_blocked_apps"));
        assertEquals(WhitelistTest.RECORDER, BlockHistory.getEvent(app, new java.util.Date()).packages.get(0));

        // an update of it is no new app; a new one with a styled label is counted
        send(PackageAddedReceiver.class, new Intent(added).putExtra(Intent.EXTRA_REPLACING, true));
        // The repeated intent carries EXTRA_REPLACING, marking an update, so the count stays at 1.
        assertEquals(1, prefs.getInt("detected_today", 0));
        WhitelistTest.install("com.example.styled", Manifest.permission.RECORD_AUDIO);
        // The label is a SpannableString rather than a plain String; the receiver still counts the
        // app, taking the day's total from 1 to 2.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.example.styled").applicationInfo.nonLocalizedLabel = new SpannableString("Styled");
        send(PackageAddedReceiver.class, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.styled")));
        assertEquals(2, prefs.getInt("detected_today", 0));
    }

    @Test
    public void widgetButtonTogglesProtection() {
        // RECORD_AUDIO is granted so MicProtection can record; runMicProtection passes it the
        // pending start, and 100 ms of idling lets the block settle into micDisabled.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        send(MyWidgetProvider.class, new Intent(app.getString(R.string.myAction)));
        MainTest.runMicProtection(app);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(prefs.getBoolean("micDisabled", false));

        // A second tap on the same widget action turns the block off and stops MicProtection.
        send(MyWidgetProvider.class, new Intent(app.getString(R.string.myAction)));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertFalse(prefs.getBoolean("micDisabled", true));
        assertEquals(MicProtection.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
