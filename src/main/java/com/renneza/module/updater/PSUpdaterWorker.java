package com.renneza.module.updater;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public class PSUpdaterWorker extends Worker {
    private static final String WORK_NAME = "ps-updater-worker";
    private static final String TAG_PS_UPDATER = "tag-ps-updater-worker";

    private final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private final ArrayList<String> ignoredVersion;
    private final TinyDB tinyDB;
    private final OkHttpClient okHttpClient;

    public PSUpdaterWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.tinyDB = new TinyDB(context);
        // Read once per worker instance. Later changes need a new worker to be seen.
        this.ignoredVersion = tinyDB.getListString(PSUpdater.SAVE_KEY_IGNORE);
        this.okHttpClient = new OkHttpClient.Builder().build();
    }

    public static void schedule(Context context) {
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        return ListenableWorker.Result.failure();
    }

    /**
     * Sets the notification tap to open the app's launcher activity with EXTRA=true. If no
     * launcher activity resolves, resolveInfo is null and the exception is only logged.
     */
    private static void getPendingIntent(NotificationCompat.Builder builder, Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent appLaunch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
            ResolveInfo resolveInfo = packageManager.resolveActivity(appLaunch, 0);

            ActivityInfo intentActivityInfo = resolveInfo.activityInfo;
            if (intentActivityInfo != null) {
                ComponentName component = new ComponentName(context.getPackageName(), intentActivityInfo.name);
                Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(component).putExtra(PSUpdater.EXTRA, true);
                // FLAG_IMMUTABLE exists only from API 23. Request code 0 with FLAG_UPDATE_CURRENT
                // reuses one PendingIntent and overwrites its extras.
                builder.setContentIntent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
