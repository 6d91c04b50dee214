/*
 * Periodic job that runs CheckActivity.checkProfessional every 20 hours, with the first run after
 * 12 hours. schedule uses KEEP, so an already enqueued job with this name keeps its timing.
 * startWork wraps the callback-based check in a ListenableFuture. The work finishes with success
 * once the callback fires.
 */
package com.renneza.microguard.service.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.utility.Logfile;

import java.util.concurrent.TimeUnit;

public class CheckActivityWorker extends ListenableWorker {
    private final static String WORK_NAME = "check-activity";
    private final static String TAG_CHECK_ACTIVITY = "tag-" + WORK_NAME;

    public CheckActivityWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void schedule(Context context) {
        Logfile.write(context, true, "schedule CheckActivityWorker()");
        try {
            PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(CheckActivityWorker.class, 20, TimeUnit.HOURS)
                    .addTag(TAG_CHECK_ACTIVITY)
                    .setInitialDelay(12, TimeUnit.HOURS)
                    .build();
            // KEEP means repeated calls to schedule do not restart the 12-hour initial delay.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        // The future stays pending until checkProfessional calls back and completer.set is
        // reached. The returned string is only a label for the future, used in debugging output.
        return CallbackToFutureAdapter.getFuture(completer -> {
            CheckActivity.checkProfessional(getApplicationContext(), false, view -> completer.set(Result.success()));

            return "startSomeAsyncStuff";
        });
    }
}
