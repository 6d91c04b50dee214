/*
 * Runs a daily background update check through WorkManager, only while a network is connected,
 * with a blocking OkHttp GET to the URL that PSUpdater stores. When the server reports a version
 * code above the installed one and not ignored, it posts a notification that opens the app's
 * launcher activity with PSUpdater.EXTRA set to true. It shares TinyDB keys with PSUpdater: it
 * reads the URL and the ignore list and writes the last-check time. A foreground check with
 * checkIfRecentlyChecked soon after a successful worker run is therefore skipped.
 */
package com.renneza.module.updater;

import android.app.NotificationChannel;
import android.app.NotificationManager;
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
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.renneza.microguard.TinyDB;
import com.renneza.module.updater.model.UpdaterResponse;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PSUpdaterWorker extends Worker {
    /**
     * Also builds the channel id. Its hashCode serves as the fixed notification id.
     */
    private static final String WORK_NAME = "ps-updater-worker";
    private static final String TAG_PS_UPDATER = "tag-ps-updater-worker";

    private final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private final ArrayList<String> ignoredVersion;
    private final TinyDB tinyDB;
    private final OkHttpClient okHttpClient;

    public PSUpdaterWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.tinyDB = new TinyDB(context);
        // WorkManager builds a new worker for each run, so every run reads the current ignore
        // list.
        this.ignoredVersion = tinyDB.getListString(PSUpdater.SAVE_KEY_IGNORE);
        this.okHttpClient = new OkHttpClient.Builder().build();
    }

    public static void schedule(Context context) {
        // KEEP: the PSUpdater constructor calls this every time, an existing schedule stays.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(PSUpdaterWorker.class, 1, TimeUnit.DAYS)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .addTag(TAG_PS_UPDATER)
                .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        String url = tinyDB.getString(PSUpdater.KEY_URL, "");
        // No URL means no request, and the run reports success.
        if (url.isEmpty()) return ListenableWorker.Result.success();

        // doWork runs on a WorkManager background thread, so the blocking execute is allowed.
        // try-with-resources closes the response.
        try (Response response = okHttpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            // A non-2xx status or a missing body ends the run as failure, without saving a check
            // time.
            if (!response.isSuccessful() || response.body() == null) return ListenableWorker.Result.failure();
            tinyDB.putLong(PSUpdater.SAVE_KEY_LAST_CHECK, System.currentTimeMillis());
            // string() reads the whole body once. Parse errors reach the catch below.
            UpdaterResponse updaterResponse = new Gson().fromJson(response.body().string(), UpdaterResponse.class);

            // As in PSUpdater without notify: only a newer versionCode that is not ignored.
            Context context = getApplicationContext();
            if (updaterResponse.latestVersionCode > PSUpdater.getCurrentVersionCode(context)
                    && !ignoredVersion.contains(String.valueOf(updaterResponse.latestVersionCode))) {
                // For example, package "com.example.app" gives channel
                // "com.example.app_ps-updater-worker".
                String channelId = context.getPackageName() + "_" + WORK_NAME;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Notification channels exist only from API 26, so older versions pass the id
                    // to the builder without creating a channel.
                    NotificationManagerCompat.from(context).createNotificationChannel(new NotificationChannel(channelId, context.getString(R.string.new_update), NotificationManager.IMPORTANCE_DEFAULT));
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.mipmap.ic_logo_star)
                        .setContentTitle(context.getString(R.string.new_update))
                        .setContentText(String.format(context.getString(R.string.updater_message), String.valueOf(updaterResponse.latestVersionCode)))
                        .setAutoCancel(true);
                setContentIntent(builder, context);
                // The fixed id makes a later notice replace the earlier one instead of stacking.
                NotificationManagerCompat.from(context).notify(WORK_NAME.hashCode(), builder.build());
            }
            return ListenableWorker.Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return ListenableWorker.Result.failure();
        }
    }

    private static void setContentIntent(NotificationCompat.Builder builder, Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent appLaunch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
            // If no launcher activity resolves, resolveInfo is null and the resulting exception is
            // caught, leaving the notification with no tap action.
            ResolveInfo resolveInfo = packageManager.resolveActivity(appLaunch, 0);

            ActivityInfo intentActivityInfo = resolveInfo.activityInfo;
            if (intentActivityInfo != null) {
                ComponentName component = new ComponentName(context.getPackageName(), intentActivityInfo.name);
                Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(component).putExtra(PSUpdater.EXTRA, true);
                // FLAG_IMMUTABLE exists only from API 23, hence the split. FLAG_UPDATE_CURRENT
                // refreshes the extras of a matching existing PendingIntent.
                builder.setContentIntent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
