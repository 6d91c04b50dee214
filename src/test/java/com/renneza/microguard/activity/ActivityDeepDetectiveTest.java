/*
 * Drives the Deep Detective screen through three flows: the standard switch and its usage-access
 * request, the paid live schedule with manual signature updates, and a manual update that ends
 * while the screen is stopped. setUp wipes TinyDB and resets the static subscription flag on
 * CheckActivity. It then calls Helper.fresh and starts a stub cloud server that serves one
 * signature entry at version 7. tearDown stops that server and resets the flag again, because the
 * flag is a static field shared by every test in the process. The tests wait for the update button
 * to become enabled again to know that a worker run has ended.
 */
package com.renneza.microguard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.renneza.deepdetective.Helper;
import com.renneza.deepdetective.cloud.DownloadSignWorker;
import com.renneza.deepdetective.database.Database;
import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.R;
import com.renneza.microguard.TinyDB;
import com.renneza.microguard.activity.settings.Settings;
import com.renneza.microguard.activity.settings.SettingsTest;
import com.renneza.stubs.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityDeepDetectiveTest {
    private Context context;
    private TinyDB tinyDB;
    /**
     * Stub cloud built in setUp; its request log lets the paid test show that a refused update
     * sends nothing.
     */
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        SettingsTest.useThisApplication();
        context = RuntimeEnvironment.getApplication();
        // workers on their own thread, so the screen sees the update running before it ends
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        tinyDB = new TinyDB(context);
        // Stored values from an earlier test would change what the screen shows, for example the
        // live flag or the list of manual update times checked at the end of the paid test.
        tinyDB.clear();
        // The subscription is a static field, so it is set to unpaid here and again in tearDown; a
        // paid test would otherwise leak into the next one.
        CheckActivity.__hasSubscription = 0;
        Helper.fresh(context);
        // The stub's single entry has version 7, which is why the paid test expects the shown
        // signature to end in 7.
        server = Helper.cloud(context, "[{\"version\":7,\"key\":\"com.spy.seven\",\"malware\":\"Spy.Seven\"}]");
    }

    @After
    public void tearDown() {
        CheckActivity.__hasSubscription = 0;
        server.stop();
    }

    /**
     * Sets the usage-stats app-op for this app's uid and package in the shadow AppOpsManager.
     * MODE_DEFAULT reads as not granted, and MODE_ALLOWED as granted.
     */
    private void usageAccess(int mode) {
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), mode);
    }

    /** The text of the latest toast (ToastUtility shows its own view). */
    private static String lastToast() {
        // getLatestToast is null until some toast has been shown, so this fails unless the step
        // under test produced one.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastTitle)).getText().toString();
    }

    @Test
    public void standardSwitchAsksForUsageAccessAndTheLivePartIsLockedUnpaid() {
        // Without usage access, tapping the row must open the explanation instead of turning the
        // switch on.
        usageAccess(AppOpsManager.MODE_DEFAULT);
        ActivityController<ActivityDeepDetective> controller = Robolectric.buildActivity(ActivityDeepDetective.class).setup();
        ActivityDeepDetective dd = controller.get();
        assertEquals(View.GONE, dd.findViewById(R.id.mHint).getVisibility());
        SwitchCompat standard = dd.findViewById(R.id.switchDD);
        // The click goes to the row, not the switch, and the switch stays off until access exists.
        dd.findViewById(R.id.dd_std).performClick();
        assertFalse(standard.isChecked());
        // The positive button of the explanation dialog sends the user to the system usage-access
        // settings.
        ShadowDialog.getLatestDialog().findViewById(R.id.mButtonPos).performClick();
        assertEquals(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(dd).getNextStartedActivity().getAction());
        // access granted in the system screen: back here the switch is on and stored
        usageAccess(AppOpsManager.MODE_ALLOWED);
        // The resume after the pause is where the screen checks access again, so this pair replays
        // the return from the system screen.
        controller.pause().resume();
        assertTrue(standard.isChecked());
        assertTrue(Settings.isDeepDetectiveStdEnabled(context));

        // Live needs a subscription: the switch is hidden and the row leads to the purchase screen
        assertEquals(View.GONE, dd.findViewById(R.id.mSwitchDDLive).getVisibility());
        assertEquals(View.VISIBLE, dd.findViewById(R.id.proDeepDetective).getVisibility());
        // Unpaid, the live row opens the purchase screen instead of a switch.
        dd.findViewById(R.id.dd_live).performClick();
        assertEquals(ActivityInApp.class.getName(), shadowOf(dd).getNextStartedActivity().getComponent().getClassName());
        // Even when called directly, createJob schedules no alarm while there is no subscription.
        ActivityDeepDetective.createJob(context);
        assertNull(shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    @Test
    public void paidScheduleSetsTheAlarmAndManualUpdatesRunAgainstTheCloudWithinTheirLimit() throws Exception {
        CheckActivity.__hasSubscription = 1;
        // Lets the shadow report that exact alarms may be scheduled, so the schedule is not
        // refused.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Live is already on, so the live settings panel is visible from the first layout.
        tinyDB.putBoolean(Settings.SAVE_KEY_DDENABLED_LIVE, true);
        ActivityDeepDetective dd = Robolectric.setupActivity(ActivityDeepDetective.class);
        assertEquals(View.VISIBLE, dd.findViewById(R.id.ddLiveSettings).getVisibility());

        // the default schedule is Tuesday and Friday 14:30; adding Monday sets the alarm for the next of them
        dd.findViewById(R.id.monday).performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertNotNull(alarm);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(14, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        // The longest gap among Monday, Tuesday and Friday is three days (Tuesday to Friday,
        // Friday to Monday), so the next 14:30 is less than three days away; four days leaves
        // room.
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() <= 4 * AlarmManager.INTERVAL_DAY);
        int day = at.get(Calendar.DAY_OF_WEEK);
        assertTrue(day == Calendar.MONDAY || day == Calendar.TUESDAY || day == Calendar.FRIDAY);

        // a manual update downloads the signatures through DownloadSignWorker
        TextView signature = dd.findViewById(R.id.signature);
        dd.findViewById(R.id.mButtonUpdateSignature).performClick();
        // The screen disables the button while the worker runs, so its return to enabled marks the
        // end of the run.
        Helper.await(() -> dd.findViewById(R.id.mButtonUpdateSignature).isEnabled());
        // The label shows the database version after the download, and with the stub serving
        // version 7 it ends in 7.
        assertEquals(Database.getVersion(context), signature.getText().toString());
        assertTrue(signature.getText().toString().endsWith("7"));
        assertEquals(dd.getString(R.string.success_dd_live_signature_update), lastToast());

        // at most three manual updates within ten minutes
        for (int i = 0; i < 2; i++) {
            dd.findViewById(R.id.mButtonUpdateSignature).performClick();
            Helper.await(() -> dd.findViewById(R.id.mButtonUpdateSignature).isEnabled());
        }
        // Request count before the fourth tap, to show that the refusal happens before any call to
        // the server.
        int requests = server.requests().size();
        dd.findViewById(R.id.mButtonUpdateSignature).performClick();
        // The refusal comes from the main thread alone, so idling the looper is enough for its
        // toast; no worker is awaited.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dd.getString(R.string.no_dd_live_too_many_signature_update), lastToast());
        assertEquals(requests, server.requests().size());
        // Each accepted update stores one timestamp and the refused fourth adds none, leaving
        // three.
        assertEquals(3, tinyDB.getListLong("key_last_entry_scan_list").size());
    }

    @Test
    public void manualUpdateThatEndsWhileTheScreenIsAwayReportsAndFreesTheButtonOnReturn() throws Exception {
        CheckActivity.__hasSubscription = 1;
        tinyDB.putBoolean(Settings.SAVE_KEY_DDENABLED_LIVE, true);
        ActivityController<ActivityDeepDetective> controller = Robolectric.buildActivity(ActivityDeepDetective.class).setup();
        ActivityDeepDetective dd = controller.get();
        dd.findViewById(R.id.mButtonUpdateSignature).performClick();
        // the user leaves at once: the screen sees neither the run nor its end until it is back
        controller.pause().stop();
        WorkManager workManager = WorkManager.getInstance(context);
        // Polls WorkManager by the worker's tag until its first entry is finished, that is
        // succeeded, failed or cancelled.
        Helper.await(() -> {
            List<WorkInfo> work = workManager.getWorkInfosByTag(DownloadSignWorker.TAG_SIGNATURE).get();
            return !work.isEmpty() && work.get(0).getState().isFinished();
        });
        // On return the screen has to pick up the run that ended while it was stopped: the button
        // is enabled again and the success toast shows.
        controller.start().resume();
        Helper.await(() -> dd.findViewById(R.id.mButtonUpdateSignature).isEnabled());
        assertEquals(dd.getString(R.string.success_dd_live_signature_update), lastToast());
    }
}
