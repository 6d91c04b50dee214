/*
 * Periodic WorkManager job that starts BackgroundService again if it is not running. schedule
 * enqueues one unique job that runs every four hours, with the first run after four hours. A
 * marker string kept in the default preferences decides whether an existing job is replaced or
 * kept. doWork starts the service only when battery optimizations are ignored, the service is not
 * running and RECORD_AUDIO is granted. It reports success in every case.
 */
package com.renneza.microguard.service.worker;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.renneza.microguard.service.BackgroundService;
import com.renneza.microguard.utility.Logfile;
import com.renneza.microguard.utility.Utility;

import java.util.concurrent.TimeUnit;

public class BackgroundCheckWorker extends Worker {
    /**
     * The unique work name is also the preferences key under which the marker is stored.
     */
    private final static String WORK_NAME = "check-background-service";
    private final static String TAG_CHECK_BACKGROUND_SERVICE = "tag-" + WORK_NAME;

    public BackgroundCheckWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void schedule(Context context) {
        Logfile.write(context, true, "schedule BackgroundCheckWorker()");
        try {
            WorkManager workManager = WorkManager.getInstance(context);

            PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(BackgroundCheckWorker.class, 4, TimeUnit.HOURS)
                    .addTag(TAG_CHECK_BACKGROUND_SERVICE)
                    .setInitialDelay(4, TimeUnit.HOURS)
                    .build();

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String jobId = sharedPreferences.getString(WORK_NAME, null);
            // A missing or different stored marker makes CANCEL_AND_REENQUEUE replace any existing
            // job, and then the marker is saved. For example, a fresh install reads null, so the
            // first call replaces the job. Every later call takes the KEEP branch and leaves the
            // running schedule and its timing untouched.
            if (jobId == null || !jobId.equals("0631d04e-2e25-475b-a5aa-2d7be7d3ac7b")) {
                workManager.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, periodicWorkRequest);
                sharedPreferences.edit().putString(WORK_NAME, "0631d04e-2e25-475b-a5aa-2d7be7d3ac7b").apply();
            } else {
                workManager.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Logfile.write(getApplicationContext(), true, "Run BackgroundCheckWorker()");

        try {
            if (Utility.isIgnoringBatteryOptimizations(getApplicationContext())) {
                if (!Utility.isMyServiceRunning(getApplicationContext(), BackgroundService.class)) {
                    if (new Utility.AppPermission(getApplicationContext(), getApplicationContext().getPackageName()).granted(Manifest.permission.RECORD_AUDIO)) {
                        ContextCompat.startForegroundService(getApplicationContext(), new Intent(getApplicationContext(), BackgroundService.class));
                    }
                }
            }
        } catch (Throwable e) {
            Logfile.write(getApplicationContext(), true, "ERROR CHECKING RUNNING SERVICE: " + e.getMessage());
        }

        return Result.success();
    }
}
