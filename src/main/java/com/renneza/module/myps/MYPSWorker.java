/*
 * Runs periodic background housekeeping for the signed-in account. It refreshes the session when
 * its token is empty, re-checks the licence activation, and reminds the user when a non-lifetime
 * licence ends within a week. schedule enqueues the worker as unique periodic work. doWork skips
 * logged-out sessions, throttles itself by its own stored run history, and falls back to a free or
 * GPlay activation when the check throws. Every path returns success, so WorkManager never retries
 * a run.
 */
package com.renneza.module.myps;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.renneza.module.myps.model.basic.CheckActivation;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class MYPSWorker extends Worker {
    private static final String WORK_NAME = "myps-housekeeping";
    private static final String TAG_MYPS = "tag-myps-housekeeping";

    private final MYPS myps;

    public MYPSWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        myps = new MYPS(context);
    }

    public static void schedule(Context context) {
        try {
            WorkManager workManager = WorkManager.getInstance(context);

            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

            // Runs every 72 hours, first 72 hours after enqueueing, and only while a network
            // connection exists.
            PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(MYPSWorker.class, 72, TimeUnit.HOURS).setConstraints(constraints).addTag(TAG_MYPS).setInitialDelay(72, TimeUnit.HOURS).build();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String marker = preferences.getString(WORK_NAME, null);
            // The stored marker makes the replacing enqueue happen once. When the marker is
            // missing or differs, any earlier work under WORK_NAME is cancelled, this request is
            // enqueued, and the marker is stored; later calls keep the existing schedule instead
            // of restarting its timer.
            if (marker != null && marker.equals("5df8231a-d218-4482-a38c-b9a1f4997fd9")) {
                workManager.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, workRequest);
            } else {
                workManager.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, workRequest);
                preferences.edit().putString(WORK_NAME, "5df8231a-d218-4482-a38c-b9a1f4997fd9").apply();
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Reminds of the licence's end, posted as PSUpdaterWorker posts its notification.
     */
    private void notifyExpire(long days) {
        // Uses a fixed notification id, the hash of WORK_NAME, so each reminder replaces the
        // previous one. The plural quantity is the day count cast to int, and the same count fills
        // the text.
        Context context = getApplicationContext();
        String channelId = context.getPackageName() + "_" + WORK_NAME;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat.from(context).createNotificationChannel(new NotificationChannel(channelId, context.getString(R.string.myps_account), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_logo_star)
                .setContentTitle(context.getString(R.string.myps_account))
                .setContentText(context.getResources().getQuantityString(R.plurals.myps_license_expires, (int) days, days))
                .setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(WORK_NAME.hashCode(), builder.build());
    }

    @NonNull
    @Override
    public Result doWork() {
        LogFile.write(getApplicationContext(), "doWork MYPSWorker()");

        // An account that is not authenticated, or that checkLogout reports as logged out, ends
        // the run without doing any work.
        if (myps.isAuthenticated(false)) {
            if (myps.getSessionManager().checkLogout()) {
                return Result.success();
            }

            // An empty token is refreshed first, so the licence calls below have a session to use.
            if (myps.getSessionManager().fetchAuthToken(true).isEmpty()) {
                myps.loginRefresh(true, null);
            }

            // Skip when the worker already ran twice within the last 24 hours
            ArrayList<Long> worker = myps.getSessionManager().getLastWorkerRequest();
            // Timestamps are kept newest first, and only the five newest are examined. With runs 3
            // and 20 hours ago, amount reaches 2 and this run is skipped; with runs 3 and 30 hours
            // ago it continues.
            int amount = 0;
            for (int i = 0; i < Math.min(worker.size(), 5); i++) {
                if ((System.currentTimeMillis() - worker.get(i)) <= TimeUnit.HOURS.toMillis(24))
                    amount++;
                if (amount >= 2)
                    return Result.success();
            }
            // Records this run at the front and trims the history to ten entries before saving it.
            worker.add(0, System.currentTimeMillis());
            if (worker.size() > 10)
                worker.remove(worker.size() - 1);
            myps.getSessionManager().addLastTimeWorkerRequest(worker);

            try {
                myps.getSessionManager().getActivation();
                MYPS.isActivated(getApplicationContext(), true, null);

                CheckActivation activation = myps.getSessionManager().getActivation();
                if (!activation.isLifetime()) {
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        long days = activation.getRemainingDays();
                        // Reminds only in the last week, from 0 to 7 remaining days inclusive, and
                        // only when notifications are permitted.
                        if (days >= 0 && days <= 7) {
                            notifyExpire(days);
                        }
                    }
                }
            } catch (Throwable e) {
                // Any failure while reading or checking the activation falls back to activating a
                // free or GPlay licence.
                myps.activateFreeOrGPlayLicense(true, null);
            }
        }
        return Result.success();
    }
}
