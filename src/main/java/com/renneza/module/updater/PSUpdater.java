/*
 * Checks a stored update URL for a newer app version and, if one exists, shows a dialog with a
 * download link and release notes. The URL and the ignored version codes come from TinyDB. check()
 * sends a Volley GET tagged TAG_UPDATER, whose result flows into onResponse or onError, and these
 * report to the PSUpdateListener through onUpdate or onError. The notify flag marks a check the
 * user asked for: it adds toasts, shows even ignored versions and leaves out the ignore checkbox.
 * Each construction also schedules the daily PSUpdaterWorker, which shares these TinyDB keys.
 */
package com.renneza.module.updater;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.renneza.microguard.TinyDB;
import com.renneza.module.updater.exceptions.NoUpdateException;
import com.renneza.module.updater.exceptions.NotAllowedException;
import com.renneza.module.updater.exceptions.VolleyException;
import com.renneza.module.updater.listener.PSUpdateListener;
import com.renneza.module.updater.model.UpdaterResponse;
import com.renneza.module.updater.utils.UpdaterDialog;
import com.renneza.module.myps.utils.Utility;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PSUpdater {
    /**
     * Set on every request so that cancel() can drop pending ones.
     */
    static final String TAG_UPDATER = "tag_updater";
    /**
     * An empty value disables checks here and in the worker.
     */
    static final String KEY_URL = "module_updater_url";
    static final String SAVE_KEY_IGNORE = "ignore_version_codes";
    static final String SAVE_KEY_LAST_CHECK = "update_last_check";
    /**
     * Version codes are stored as strings, the most recently ignored first.
     */
    static final String SAVE_KEY_LAST_CHECK_LIST = "update_last_check_list";
    public static final String EXTRA = "check_for_update";

    private final Context context;
    private final RequestQueue requestQueue;
    private final String url;
    private final TinyDB tinyDB;
    private final PSUpdateListener updateListener;
    /**
     * Loaded at construction. Versions this instance ignores are added here and saved back to
     * TinyDB.
     */
    private final ArrayList<String> ignoredVersion;

    /**
     * Schedules the periodic check of PSUpdaterWorker; it does nothing while KEY_URL is empty.
     */
    public static void init(Application application) {
        PSUpdaterWorker.schedule(application);
    }

    public PSUpdater(Context context, PSUpdateListener updateListener) {
        this.tinyDB = new TinyDB(context);
        this.url = tinyDB.getString(KEY_URL, "");

        this.context = context;
        this.updateListener = updateListener;
        this.requestQueue = Volley.newRequestQueue(context);
        this.ignoredVersion = tinyDB.getListString(SAVE_KEY_IGNORE);

        PSUpdaterWorker.schedule(context);
    }

    public void cancel() {
        // Volley does not deliver responses for cancelled requests, so no listener callback
        // follows.
        requestQueue.cancelAll(TAG_UPDATER);
    }

    public void check() {
        this.check(false, false);
    }

    public void check(boolean checkIfRecentlyChecked, boolean notify) {
        if (!canCheck()) {
            // Reached when the URL is empty, the listener is null, or the listener refuses. A null
            // listener is not called.
            if (updateListener != null) updateListener.onError(new NotAllowedException());
            return;
        }
        // A check within the last three minutes counts as recent; as in Updater, a negative
        // difference (clock set back) does not.
        long last = System.currentTimeMillis() - tinyDB.getLong(SAVE_KEY_LAST_CHECK, 0);
        // For example, a check two minutes ago gives 120000 ms, which is under 180000, so no
        // request is sent.
        if (checkIfRecentlyChecked && last >= 0 && last < TimeUnit.MINUTES.toMillis(3L)) {
            // canCheck already ensured the listener is not null.
            updateListener.onError(new NoUpdateException());
            return;
        }
        // Volley delivers both callbacks on the main thread, so the dialog and toasts can be shown
        // there.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, response -> onResponse(notify, response), error -> onError(notify, error));
        request.setTag(TAG_UPDATER);
        requestQueue.add(request);
    }

    private boolean canCheck() {
        return !url.isEmpty() && updateListener != null && updateListener.isAllowed();
    }

    private void onResponse(boolean notify, final JSONObject response) {
        try {
            // Saved before parsing, so even a response that fails to parse counts for the
            // recent-check window.
            tinyDB.putLong(SAVE_KEY_LAST_CHECK, System.currentTimeMillis());
            UpdaterResponse updaterResponse = new Gson().fromJson(response.toString(), UpdaterResponse.class);

            // For example, server 42, installed 40 and ignored ["42"] shows the dialog only when
            // notify is true.
            if (updaterResponse.latestVersionCode > getCurrentVersionCode(context)
                    && (notify || !ignoredVersion.contains(String.valueOf(updaterResponse.latestVersionCode)))) {
                View design = LayoutInflater.from(context).inflate(R.layout.fragment_ignore, null);
                AppCompatCheckBox ignore = design.findViewById(R.id.ignore);

                UpdaterDialog alertDialog = new UpdaterDialog(context);
                alertDialog.setTitle(context.getString(R.string.new_update));
                alertDialog.setMessage(String.format(context.getString(R.string.updater_message), String.valueOf(updaterResponse.latestVersionCode)));
                alertDialog.setPositiveButton(context.getString(R.string.updater_download), (dialog, which) -> {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updaterResponse.url)));
                    } catch (Exception e) {
                        Utility.ToastUtility.show(context, context.getString(R.string.no_browser));
                    }
                });
                alertDialog.setNegativeButton(context.getString(android.R.string.cancel), (dialog, which) -> {
                    // When the box is ticked, the code is prepended and saved, so later automatic
                    // checks and the worker skip this version.
                    if (ignore.isChecked()) {
                        ignoredVersion.add(0, String.valueOf(updaterResponse.latestVersionCode));
                        tinyDB.putListString(SAVE_KEY_IGNORE, ignoredVersion);
                    }
                });

                // Also covers closing the dialog without a button.
                alertDialog.setOnDismissListener(dialog -> {
                    if (ignore.isChecked()) {
                        ignoredVersion.add(0, String.valueOf(updaterResponse.latestVersionCode));
                        tinyDB.putListString(SAVE_KEY_IGNORE, ignoredVersion);
                    }
                });
                try {
                    // Failing to load release notes leaves the dialog usable.
                    alertDialog.loadUrl(updaterResponse.getReleaseNotesUrl(updateListener.getLocale()));
                } catch (Throwable e) {
                    // Ignore
                }

                // Only automatic checks offer the ignore checkbox.
                if (!notify) {
                    alertDialog.addView(design);
                }

                alertDialog.show();
                // Called right after showing, not after the user's choice.
                updateListener.onUpdate();

            } else if (notify) {
                Utility.ToastUtility.show(context, context.getString(R.string.up_to_date));
                updateListener.onError(new NoUpdateException());
            } else {
                updateListener.onError(new NoUpdateException());
            }
        } catch (Exception e) {
            // Parsing errors, package lookup errors and dialog errors all end here.
            if (notify) {
                Utility.ToastUtility.show(context, context.getString(R.string.error_retry));
            }
            updateListener.onError(e);
        }
    }

    /**
     * Gets the versionCode of the current running app.
     */
    static int getCurrentVersionCode(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    private void onError(boolean notify, final VolleyError volleyError) {
        if (notify) {
            Utility.ToastUtility.show(context, context.getString(R.string.error_retry));
        }
        // Network failures reach the listener wrapped in VolleyException.
        updateListener.onError(new VolleyException(volleyError));
    }
}
