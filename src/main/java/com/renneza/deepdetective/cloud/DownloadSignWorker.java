/*
 * Runs as a WorkManager job that pulls malware signature changes from the cloud and applies them
 * to the local Database. start enqueues a single unique job; doWork skips non-pro users, calls
 * downloadRecords and posts a notification when a periodic run finds a new version.
 * downloadRecords sends the stored token and local version, then writes added and removed
 * signatures and the new version. On a rejected token it asks getNewTokenRequest for a fresh one
 * and retries once. Every failure ends as a DownloadResult with both flags false.
 */
package com.renneza.deepdetective.cloud;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.renneza.deepdetective.DeepDetective;
import com.renneza.deepdetective.R;
import com.renneza.microguard.TinyDB;
import com.renneza.deepdetective.database.Database;
import com.renneza.deepdetective.database.signatures.Signature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadSignWorker extends Worker {
    /**
     * Key of the boolean in the worker's output Data that tells whether the server reported a
     * different signature version.
     */
    public static final String EXTRA_VERSION_CHANGED = "db_version_changed";

    public static final String KEY_LAST_ENTRY_SCAN = "key_last_entry_scan_general";
    public static final String KEY_LAST_MANUAL_ENTRY_SCAN = "key_last_entry_scan_list";

    public static final String KEY_TOKEN = "key_cloud_token";

    public static final String TAG_PERIODIC = "tag-periodic-check";
    public static final String TAG_MANUALLY = "tag-manually-check";
    public static final String TAG_SIGNATURE = "tag-signature-check";

    /**
     * Unique work name: every start call competes for this one slot, and the ExistingWorkPolicy
     * passed in decides whether a new request replaces, keeps or appends to a queued one.
     */
    public static final String WORK_NAME_SIGNATURE = "signature-check";

    private final TinyDB tinyDB;

    private final OkHttpClient okHttpClient;
    private final MediaType JSON;

    public DownloadSignWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        tinyDB = new TinyDB(context);

        JSON = MediaType.parse("application/json; charset=utf-8");
        okHttpClient = new OkHttpClient.Builder()
                .build();
    }

    /**
     * requestToken allows one token refresh; the retry passes false, so a second token rejection
     * ends with an empty result instead of another request.
     */
    private DownloadResult downloadRecords(boolean requestToken) {
        // A cancelled job returns the default result without touching the network.
        if (isStopped()) return new DownloadResult();
        final String currentVersion = Database.getVersionNew(getApplicationContext());

        Map<String, String> params = new HashMap<>();
        // Before any token has been saved an empty string is sent; if the server then answers with
        // an invalid-token message, the refresh path below runs.
        params.put("token", tinyDB.getString(KEY_TOKEN, ""));
        params.put("version", currentVersion);
        RequestBody requestBody = RequestBody.create(new JSONObject(params).toString(), JSON);
        Request request = new Request.Builder()
                .url(Auth.getUrl())
                .post(requestBody)
                .build();

        // Taken before the request so KEY_LAST_ENTRY_SCAN marks when the check started; doWork
        // overwrites that key with a later time once this method returns.
        final long time = System.currentTimeMillis();
        // try-with-resources closes the response on every exit, including when the retry returns
        // from inside the block.
        try (Response response = okHttpClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    JSONObject jsonResult = new JSONObject(responseBody.string());
                    if (jsonResult.has("success") && jsonResult.getBoolean("success")) {
                        String newVersion = jsonResult.getString("version");
                        DownloadResult downloadResult = new DownloadResult();
                        downloadResult.success = true;
                        // versionChanges is a plain string comparison; an unchanged version still
                        // counts as a successful download but skips adding signatures.
                        downloadResult.versionChanges = !newVersion.equals(currentVersion);

                        JSONObject packages = jsonResult.has("packages") ? jsonResult.optJSONObject("packages") : null;

                        if (packages != null && downloadResult.versionChanges) {
                            List<Signature> signatureList = new ArrayList<>();
                            for (Iterator<String> it = packages.keys(); it.hasNext(); ) {
                                String key = it.next();
                                // Each package entry must be an object with a malware string;
                                // otherwise a JSONException ends the method before anything is
                                // written, so neither signatures nor version are stored.
                                String value = packages.getJSONObject(key).getString("malware");
                                Signature signature = new Signature(key, value);
                                signatureList.add(signature);
                            }

                            // Signatures are written as one batch after the whole object has been
                            // read.
                            if (!signatureList.isEmpty())
                                getDatabase().addSignature(signatureList.toArray(new Signature[0]));
                        }

                        // Removals are applied even when the version did not change.
                        List<String> removedSignatures = toStringArray(jsonResult.has("removed_packages") ? jsonResult.getJSONArray("removed_packages") : null);
                        if (removedSignatures != null && !removedSignatures.isEmpty()) {
                            getDatabase().removeSignatures(removedSignatures);
                        }

                        // The version and check times are stored on every applied reply, even when
                        // nothing changed; a reply that throws above keeps the previous version.
                        tinyDB.putLong(KEY_LAST_ENTRY_SCAN, time);
                        tinyDB.putString("deepdetective_signature_version", newVersion);
                        tinyDB.putString("deepdetective_signature_version_new", newVersion);
                        tinyDB.putLong("deepdetective_signature_last_check", System.currentTimeMillis());

                        return downloadResult;
                    } else {
                        if(jsonResult.has("message")) {
                            String result = jsonResult.getString("message");
                            // Matched case-insensitively as a substring, so any message containing
                            // invalid token qualifies.
                            if (result.toLowerCase().contains("Invalid token".toLowerCase())) {
                                if (requestToken && getNewTokenRequest())
                                    return downloadRecords(false);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return new DownloadResult();
    }

    private static Database getDatabase() {
        return DeepDetective.getInstance().getDatabase();
    }

    /**
     * Posts the form credentials from Auth and stores the returned token under KEY_TOKEN. Returns
     * true only when the reply has success true and a token field, and false on any HTTP, parsing
     * or network failure.
     */
    private boolean getNewTokenRequest() {
        if (isStopped()) return false;

        RequestBody requestBody = new FormBody.Builder()
                .add("user", Auth.getTokenA())
                .add("pass", Auth.getTokenB())
                .build();

        Request request = new Request.Builder()
                .url(Auth.getTokenUrl())
                .post(requestBody)
                .build();

        try (Response response = okHttpClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                if (responseBody == null) return false;

                JSONObject jsonResult = new JSONObject(responseBody.string());
                if (jsonResult.has("success") && jsonResult.getBoolean("success")) {
                    if (jsonResult.has("token")) {
                        final String token = jsonResult.getString("token");
                        tinyDB.putString(KEY_TOKEN, token);
                        return true;
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return false;
    }

    /**
     * Requires the live setting. From Android O on it returns true; below O it returns the stored
     * disable_notification_new value, defaulting to true.
     */
    private static boolean isNotificationsEnabled(Context context) {
        if (!new TinyDB(context).getBoolean("enable_deepdetective_live", false))
            return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return true;
        } else {
            return new TinyDB(context).getBoolean("disable_notification_new", true);
        }
    }

    /**
     * Manual requests run without a network constraint and, on Android S and later, as expedited
     * work that falls back to normal work when the quota is used up. Periodic requests wait for a
     * connected network and, when delayed, for one extra hour. Any failure while building or
     * enqueuing is swallowed.
     */
    public static void start(boolean manually, boolean delayed, ExistingWorkPolicy existingWorkPolicy) {
        try {
            OneTimeWorkRequest.Builder workRequestBuilder = new OneTimeWorkRequest.Builder(DownloadSignWorker.class)
                    .addTag(TAG_SIGNATURE)
                    .addTag(manually ? TAG_MANUALLY : TAG_PERIODIC);
            if (manually) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    workRequestBuilder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
            } else {
                workRequestBuilder.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
                if (delayed)
                    workRequestBuilder.setInitialDelay(1, TimeUnit.HOURS);
            }
            final OneTimeWorkRequest workRequest = workRequestBuilder.build();
            DeepDetective.getInstance().getWorkManager().enqueueUniqueWork(WORK_NAME_SIGNATURE, existingWorkPolicy, workRequest);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A null array gives null, not an empty list.
     */
    private static List<String> toStringArray(JSONArray array) throws JSONException {
        if (array == null)
            return null;
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            // Non-pro users end with success and no output; if the pro check throws, the download
            // runs anyway.
            if(!DeepDetective.getInstance().isProUser)
                return Result.success();
        } catch (Exception ignored) {
        }

        DownloadResult downloadResult = downloadRecords(true);
        Data data = new Data.Builder().putBoolean(EXTRA_VERSION_CHANGED, downloadResult.versionChanges).build();

        // Only periodic runs notify; a manual run reports the change through the output data
        // alone.
        if (getTags().contains(TAG_PERIODIC)) {
            if (data.getBoolean(EXTRA_VERSION_CHANGED, false)) {
                try {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), getApplicationContext().getPackageName() + " DD Live Signature Update");
                    builder.setSmallIcon(R.drawable.vector_logo_star);
                    builder.setContentTitle("Deep Detective™ Live");
                    // Shows the current version with dd- changed to dd-live-, so dd-7 reads
                    // dd-live-7.
                    builder.setContentText(String.format(Locale.getDefault(), "Updated signature %s.", Database.getVersionNew(getApplicationContext()).replace("dd-", "dd-live-")));
                    builder.setWhen(System.currentTimeMillis());
                    builder.setOnlyAlertOnce(true);
                    builder.setAutoCancel(true);
                    builder.setPriority(NotificationCompat.PRIORITY_LOW);
                    builder.setGroup("deep_detective_live");
                    builder.setGroupSummary(true);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        // Creating a channel with an existing id does not add a second one, so
                        // this can run on every update.
                        NotificationChannel channel = new NotificationChannel(
                                getApplicationContext().getPackageName() + " DD Live Signature Update", "Deep Detective™ Live Signature Update",
                                NotificationManager.IMPORTANCE_LOW);
                        NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(
                                Context.NOTIFICATION_SERVICE);
                        if (manager != null) {
                            manager.createNotificationChannel(channel);
                        }
                        builder.setChannelId(getApplicationContext().getPackageName() + " DD Live Signature Update");
                    }

                    if (isNotificationsEnabled(getApplicationContext())) {
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                            // The fixed id 55 makes each new update notification replace the
                            // previous one.
                            notificationManager.notify(55, builder.build());
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        // Stamped on each run that reaches the download, whether or not it succeeded; the job
        // returns success either way, so WorkManager does not retry a failed download.
        tinyDB.putLong(KEY_LAST_ENTRY_SCAN, System.currentTimeMillis());
        return Result.success(data);
    }
}
