/*
 * Checks the start paths that run without a screen. The boot broadcast schedules JobBoot as job
 * 400 only when autorun_boot is set, and that job turns protection on and starts
 * BackgroundService. The background-check worker starts the service only when battery optimization
 * is ignored and the service is not already running, and the check-activity worker ends with the
 * paid flag unset. Results are read from the shadow JobScheduler and the application's recorded
 * service starts.
 */
package com.renneza.microguard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.PowerManager;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.TestWorkerBuilder;

import com.google.common.util.concurrent.ListenableFuture;
import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.TinyDB;
import com.renneza.microguard.modules.protection.Protection;
import com.renneza.microguard.service.jobs.JobBoot;
import com.renneza.microguard.service.worker.BackgroundCheckWorker;
import com.renneza.microguard.service.worker.CheckActivityWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class BootAndWorkersTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CheckActivity.__hasPro = 0;
        CheckActivity.__hasSubscription = 0;
        // Granted for every test here; without it BackgroundService stops itself on its first
        // command.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private JobScheduler jobs() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Test
    public void bootSchedulesJobBootOnlyWithAutostart() throws Exception {
        new TinyDB(app).putBoolean("autorun_boot", false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // idle runs the receiver for the boot broadcast before the job is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(jobs().getPendingJob(400));

        new TinyDB(app).putBoolean("autorun_boot", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(JobBoot.class.getName(), jobs().getPendingJob(400).getService().getClassName());

        // the job turns protection on and starts the service
        JobParameters params = JobParameters.class.getConstructor(IBinder.class, String.class, int.class, PersistableBundle.class,
                Bundle.class, ClipData.class, int.class, boolean.class, boolean.class, boolean.class, Uri[].class, String[].class,
                Network.class).newInstance(null, null, 400, null, null, null, 0, false, false, false, null, null, null);
        // The JobParameters above come from a hidden constructor called by reflection, with job id
        // 400 and null or false elsewhere; onStartJob returning false tells the scheduler no work
        // is left running.
        assertFalse(Robolectric.buildService(JobBoot.class).create().get().onStartJob(params));
        assertTrue(Protection.isEnabled(app));
        // getNextStartedService takes the oldest recorded start off the queue, so each later check
        // sees only newer starts.
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void backgroundCheckRestartsStoppedServiceWhenExempt() {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // doWork is called directly below, so each run happens on the test thread.
        BackgroundCheckWorker worker = TestWorkerBuilder.from(app, BackgroundCheckWorker.class, Executors.newSingleThreadExecutor()).build();

        // under battery optimization nothing is started
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        worker.doWork();
        // The app is exempt and the service is not listed as running, so the worker starts it.
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // already running: not started again
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BackgroundService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        worker.doWork();
        // Null, because the earlier start was already taken off the queue and this run starts
        // nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void checkActivityWorkerEndsUnpaid() throws Exception {
        ListenableFuture<ListenableWorker.Result> result = TestListenableWorkerBuilder.from(app, CheckActivityWorker.class).build().startWork();
        // idle runs the work the worker posted to the main looper, so the future is done
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result.isDone());
        assertEquals(ListenableWorker.Result.success(), result.get());
        // With __hasPro at 0 from setUp, the paid check stays false after the worker ends.
        assertFalse(CheckActivity.hasPro(app));
    }
}
