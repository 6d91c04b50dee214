/*
 * A one-shot job that, when the scheduler runs it, sets the protection flag in TinyDB and starts
 * BackgroundService in the foreground. schedule() queues it under ID 400, and onStartJob acts only
 * for that ID.
 */
package com.renneza.microguard.service.jobs;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.renneza.microguard.TinyDB;
import com.renneza.microguard.activity.settings.Settings;
import com.renneza.microguard.service.BackgroundService;

public class JobBoot extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        if (params.getJobId() == 400) {
            new TinyDB(this).putBoolean(Settings.getSaveKeyProtection(), true);
            ContextCompat.startForegroundService(this, new Intent(this, BackgroundService.class));
        }
        // Returning false marks the work as finished on this thread, so jobFinished is never
        // needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    public static void schedule(Context context) {
        ComponentName componentName = new ComponentName(context, JobBoot.class);
        JobInfo.Builder builder = new JobInfo.Builder(400, componentName);
        // With no other constraints set, the deadline makes the job run within about 3000 ms.
        builder.setOverrideDeadline(3000);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A pending job with the same ID 400 is replaced, not duplicated.
        jobScheduler.schedule(builder.build());
    }
}
