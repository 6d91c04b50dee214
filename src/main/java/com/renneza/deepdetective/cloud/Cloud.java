/*
 * Fetches malware signature updates from a remote service and applies them to the local signature
 * database. loadEntries checks the pro flag and, for manual loads, a 15 minute throttle, then
 * posts the stored token and the current signature version. A successful reply is applied on a
 * single background thread and its version is stored. An "Invalid token" reply triggers getToken
 * and then one retry with token refresh turned off. Callers learn the outcome through
 * Listener.CloudResponse: onSuccess with a version and a changed flag, or onError.
 */
package com.renneza.deepdetective.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.renneza.deepdetective.DeepDetective;
import com.renneza.deepdetective.Listener;
import com.renneza.microguard.TinyDB;
import com.renneza.deepdetective.database.Database;
import com.renneza.deepdetective.database.signatures.Signature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cloud {
    private static final int NUMBER_OF_THREADS = 1;
    private static final String KEY_LAST_ENTRY_SCAN = "key_last_entry_scan";
    private static final String KEY_TOKEN = "key_cloud_token";
    private static final String TAG_CLOUD_ENTRIES = "tag_entries";
    private static final String TAG_GET_TOKEN = "tag_get_token";

    /**
     * 1000 * 60 * 15 = 900000 ms, which is 15 minutes. A manual load within this time of the last
     * applied reply is answered from local state without a request.
     */
    private static final long interval = 1000 * 60 * 15;
    /**
     * Signature writes run on this pool so the Volley response callback does not do database work
     * itself. One thread applies the responses one after another, in the order they arrived.
     */
    private static final ExecutorService cloudWriteExecutor = Executors.newFixedThreadPool(NUMBER_OF_THREADS);

    /**
     * Prefers the app-wide queue. If DeepDetective.getInstance() or queue() throws, a new Volley
     * queue is built from the given context instead.
     */
    private static RequestQueue queue(Context context) {
        try {
            return DeepDetective.getInstance().queue();
        } catch (Exception e) {
            return Volley.newRequestQueue(context);
        }
    }

    private static Database getDatabase() {
        return DeepDetective.getInstance().database();
    }

    /**
     * Posts the values of Auth.getTokenA and Auth.getTokenB as the user and pass form fields. When
     * the reply has success true, its token is stored under KEY_TOKEN before true is reported. A
     * false success, unparsable JSON or a network error reports false, and a null callback is
     * allowed. If building or queueing the request throws, the exception is only printed and the
     * callback is never called.
     */
    private static void getToken(final Context context, final Listener.CloudToken cloudToken) {
        final Map<String, String> params = new HashMap<>();
        params.put("user", Auth.getTokenA());
        params.put("pass", Auth.getTokenB());
        try {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, Auth.getTokenUrl(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getBoolean("success")) {
                            String newToken = jsonObject.getString("token");

                            new TinyDB(context).putString(KEY_TOKEN, newToken);
                            if (cloudToken != null) cloudToken.onFinished(true);
                        } else {
                            if (cloudToken != null) cloudToken.onFinished(false);
                        }
                    } catch (JSONException e) {
                        if (cloudToken != null) cloudToken.onFinished(false);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (cloudToken != null) cloudToken.onFinished(false);
                }
            }) {
                // StringRequest sends these entries as the form-encoded POST body.
                @Override
                protected Map<String, String> getParams() {
                    return params;
                }
            };

            stringRequest.setTag(TAG_GET_TOKEN);

            // A token request still pending is not cancelled: each one reports back to its caller.
            queue(context).add(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Allows one token refresh and keeps the pro check.
     */
    public static void loadEntries(final Context context, final boolean loadManually, final Listener.CloudResponse cloudListener) {
        loadEntries(context, loadManually, true, false, cloudListener);
    }

    /**
     * ignorePro lets non-pro callers through, and getToken decides whether an "Invalid token"
     * reply may fetch a new token and retry. Early returns and failures report to cloudListener
     * when it is non-null. The exception is when building or queueing the request throws: that is
     * swallowed and no callback runs.
     */
    public static void loadEntries(final Context context, final boolean loadManually, final boolean getToken, final boolean ignorePro, final Listener.CloudResponse cloudListener) {
        final TinyDB tinyDB = new TinyDB(context);

        // If the app instance can't be read, the exception is ignored and the load goes ahead as
        // if the user were pro.
        try {
            if (!DeepDetective.getInstance().isProUser && !ignorePro) {
                if (cloudListener != null)
                    cloudListener.onError();
                return;
            }
        } catch (Exception ignored) {
        }

        long lastScan = tinyDB.getLong(KEY_LAST_ENTRY_SCAN, 0);

        final String version = Database.getVersion(context);
        // Only manual loads are throttled; other loads always go to the network. Example: a last
        // scan 5 minutes ago gives time 300000, which is below 900000, so the stored version is
        // reported with changes false and the check time is still recorded. A negative time, from
        // a clock set back, skips the throttle.
        if (loadManually) {
            long time = System.currentTimeMillis() - lastScan;
            if (time >= 0 && time < interval) {
                tinyDB.putLong("deepdetective_signature_last_check", System.currentTimeMillis());
                // On this path onSuccess runs on the calling thread and is not posted to the main
                // thread.
                if (cloudListener != null) cloudListener.onSuccess(version, false);
                return;
            }
        }

        // newVersion is sent to the server and compared with the reply's version. version is only
        // reported back, on the throttle and failure paths.
        final String newVersion = Database.getVersionNew(context);
        Map<String, String> params = new HashMap<>();
        params.put("token", tinyDB.getString(KEY_TOKEN, ""));
        params.put("version", newVersion);

        try {
            // Taken before the request is sent, so KEY_LAST_ENTRY_SCAN records when the request
            // left, not when its reply was applied.
            final long lsMillis = System.currentTimeMillis();
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Auth.getUrl(), new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject json) {
                            try {
                                final boolean success = json.getBoolean("success");
                                if (success) {
                                    // Perform cloud updates asynchronously
                                    cloudWriteExecutor.execute(new Runnable() {
                                        // Set before any database write, so the failure path
                                        // reports whatever value it had reached. It is false if
                                        // the version couldn't be read; otherwise it says whether
                                        // the version differed.
                                        private boolean changes = false;

                                        // Posts to the main looper, so callers receive onSuccess
                                        // on the UI thread even though this code runs on the
                                        // executor. Every "dd-" in the version is rewritten to
                                        // "dd-live-" before it is passed on.
                                        private void runOnMainThread(final String version) {
                                            if (cloudListener != null) {
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        cloudListener.onSuccess(version.replace("dd-", "dd-live-"), changes);
                                                    }
                                                });
                                            }
                                        }

                                        // Returns null for a null array, so an absent
                                        // removed_packages field is skipped the same way as an
                                        // empty one.
                                        private List<String> toStringArray(JSONArray array) throws JSONException {
                                            if (array == null)
                                                return null;
                                            List<String> strings = new ArrayList<>();
                                            for (int i = 0; i < array.length(); i++) {
                                                strings.add(array.getString(i));
                                            }
                                            return strings;
                                        }

                                        @Override
                                        public void run() {
                                            try {
                                                String receivedVersion = json.getString("version");

                                                // A reply whose version equals the one requested
                                                // counts as no change, and its packages are then not
                                                // written.
                                                changes = !receivedVersion.equals(newVersion);

                                                JSONObject jsonObject = json.has("packages") ? json.optJSONObject("packages") : null;
                                                // Each key of packages becomes a Signature together
                                                // with its object's malware string. One entry
                                                // without malware throws and abandons the whole
                                                // batch before any write.
                                                if (jsonObject != null && changes) {
                                                    ArrayList<Signature> entries = new ArrayList<>();
                                                    Iterator<String> iterator = jsonObject.keys();
                                                    while (iterator.hasNext()) {
                                                        String key = iterator.next();
                                                        String malware = jsonObject.getJSONObject(key).getString("malware");
                                                        entries.add(new Signature(key, malware));
                                                    }
                                                    if (!entries.isEmpty()) {
                                                        getDatabase().addSignature(entries.toArray(new Signature[0]));
                                                    }
                                                }

                                                // Removals are applied whether or not the version
                                                // changed.
                                                List<String> removedArray = toStringArray(json.has("removed_packages") ? json.getJSONArray("removed_packages") : null);
                                                if (removedArray != null && !removedArray.isEmpty()) {
                                                    getDatabase().removeSignatures(removedArray);
                                                }
                                                // Version and timestamps are stored only once the
                                                // reply is applied, so a reply that throws above
                                                // keeps the previous version and is offered again.
                                                tinyDB.putLong(KEY_LAST_ENTRY_SCAN, lsMillis);
                                                tinyDB.putString("deepdetective_signature_version", receivedVersion);
                                                tinyDB.putString("deepdetective_signature_version_new", receivedVersion);
                                                tinyDB.putLong("deepdetective_signature_last_check", System.currentTimeMillis());
                                                runOnMainThread(receivedVersion);
                                            } catch (Throwable t) {
                                                // Report the previous version if any exception occurs
                                                runOnMainThread(version);
                                            }
                                        }
                                    });

                                } else {
                                    String message = json.getString("message");
                                    // A refresh happens only when the message contains "Invalid
                                    // token" and getToken is true. The retry passes false, so a
                                    // second rejection ends in onError instead of looping.
                                    if (message.contains("Invalid token")) {
                                        if (getToken) {
                                            Cloud.getToken(context, new Listener.CloudToken() {
                                                @Override
                                                public void onFinished(boolean success) {
                                                    if (success) {
                                                        loadEntries(context, loadManually, false, ignorePro, cloudListener);
                                                    } else {
                                                        if (cloudListener != null)
                                                            cloudListener.onError();
                                                    }
                                                }
                                            });
                                        } else {
                                            if (cloudListener != null)
                                                cloudListener.onError();
                                        }
                                    } else {
                                        if (cloudListener != null)
                                            cloudListener.onError();
                                    }
                                }
                                // Each handled branch returns here. Reaching the lines below means
                                // reading the reply threw, for example because success or message
                                // was missing.
                                return;
                            } catch (Throwable ignored) {
                            }

                            if (cloudListener != null)
                                cloudListener.onError();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (cloudListener != null)
                        cloudListener.onError();
                }
            });

            request.setTag(TAG_CLOUD_ENTRIES);
            // Default timeout and backoff with 2 retries, so one call can send the same POST up to
            // three times.
            request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue(context).add(request);
        } catch (Exception ignored) {
        }
    }
}
