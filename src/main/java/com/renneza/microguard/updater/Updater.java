/*
 * Checks whether a newer app version exists and offers its download link in a dialog. check first
 * uses a version code and URL cached in TinyDB; only when no newer version is cached, and the last
 * successful check is at least three minutes old, does it send a tagged Volley GET whose response
 * refreshes that cache. Codes the user chose to ignore are persisted as a list; they suppress
 * automatic prompts but not manual ones. Each path through check ends by calling the optional
 * onResponse listener with a null view.
 */
package com.renneza.microguard.updater;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.renneza.deepdetective.cloud.Auth;
import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.R;
import com.renneza.microguard.TinyDB;
import com.renneza.microguard.utility.CustomDialog;
import com.renneza.microguard.utility.Utility;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Updater {
    /**
     * Ignored version codes as strings, newest first; loaded once in the constructor and written
     * back to TinyDB after each addition.
     */
    private ArrayList<String> ignoreVersionCodes;
    private TinyDB tinyDB;
    private Context context;
    private RequestQueue requestQueue;

    /**
     * Once set, it is never cleared, so later responses on this instance still update the cache
     * and run the callback but show no dialog or toast.
     */
    private boolean cancel = false;

    private static final String TAG_UPDATER = "tag_updater";
    /**
     * These three keys hold the cached remote version code as a string, its download URL and the
     * millisecond time of the last successful response.
     */
    private static final String SAVE_KEY_UPDATE = "update_version_codes";
    private static final String SAVE_KEY_URL = "update_url";
    private static final String SAVE_KEY_LAST_CHECK = "update_last_check";
    private static final String SAVE_KEY_IGNORE = "ignore_version_codes";

    public Updater(Context context) {
        this.tinyDB = new TinyDB(context);
        this.context = context;
        this.requestQueue = Volley.newRequestQueue(context);
        this.ignoreVersionCodes = tinyDB.getListString(SAVE_KEY_IGNORE);
    }

    /**
     * The constructor already creates the queue, so this normally returns that same instance and
     * only rebuilds it if the field is null.
     */
    private RequestQueue queue(Context context) {
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        return requestQueue;
    }

    public void cancel() {
        this.cancel = true;
        queue(context).cancelAll(TAG_UPDATER);
    }

    public void check() {
        check(false, null);
    }

    /**
     * A manual check ignores the ignore list, hides the ignore checkbox and shows an up-to-date
     * toast when nothing is newer.
     */
    public void check(boolean manually, View.OnClickListener onResponse) {
        // With nothing cached the default is the installed code, so the first branch cannot be
        // taken; a stored value that is not numeric makes parseInt throw.
        final int localVersionCode = Integer.parseInt(tinyDB.getString(SAVE_KEY_UPDATE, String.valueOf(Utility.PackageUtils.getVersionCode(context))));
        final String localUrl = tinyDB.getString(SAVE_KEY_URL, "");

        // Example: installed 40, cached 42 with a URL gives a dialog without any network call;
        // once 42 or later is installed, the cache no longer wins and the network path runs.
        if (localVersionCode > Utility.PackageUtils.getVersionCode(context) && !localUrl.isEmpty()) {
            if (manually || !ignoreVersionCodes.contains(String.valueOf(localVersionCode)))
                getAlertDialog(localVersionCode, localUrl, !manually);
            if (onResponse != null)
                onResponse.onClick(null);
        } else {
            // Skip the network request if the last check was less than three minutes ago
            long sinceLastCheck = System.currentTimeMillis() - tinyDB.getLong(SAVE_KEY_LAST_CHECK, 0);
            // A negative gap, meaning the stored time lies in the future, counts as stale; the
            // default of 0 makes the very first check always reach the network.
            if (sinceLastCheck >= 0 && sinceLastCheck < TimeUnit.MINUTES.toMillis(3L)) {
                if (manually) Toast.makeText(context, context.getString(R.string.up_to_date), Toast.LENGTH_SHORT).show();
                if (onResponse != null)
                    onResponse.onClick(null);
                return;
            }

            // Captured before sending but stored only in onResponse, so a failed request does not
            // start the three-minute wait.
            final long checkTime = System.currentTimeMillis();

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, CheckActivity.isCG(context) ? Auth.getUpdateUrl1() : Auth.getUpdateUrl2(), new JSONObject(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Written before parsing, so even a response missing the expected fields
                        // starts the cooldown.
                        tinyDB.putLong(SAVE_KEY_LAST_CHECK, checkTime);

                        // A missing latestVersionCode or url throws JSONException, which skips
                        // caching and the dialog while the callback below still runs.
                        int remoteVersionCode = response.getInt("latestVersionCode");
                        long installedVersionCode = Utility.PackageUtils.getVersionCode(context);
                        if (remoteVersionCode > installedVersionCode) {
                            // The cache is refreshed even after cancel, so a later check can show
                            // this version from the cache.
                            tinyDB.putString(SAVE_KEY_UPDATE, String.valueOf(remoteVersionCode));
                            tinyDB.putString(SAVE_KEY_URL, response.getString("url"));
                            if (!cancel && (manually || !ignoreVersionCodes.contains(String.valueOf(remoteVersionCode))))
                                getAlertDialog(remoteVersionCode, response.getString("url"), !manually);
                        } else {
                            if (!cancel && manually)
                                Toast.makeText(context, context.getString(R.string.up_to_date), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (onResponse != null)
                        onResponse.onClick(null);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (onResponse != null)
                        onResponse.onClick(null);
                }
            });
            jsonObjectRequest.setTag(TAG_UPDATER);
            // Dropping any earlier tagged request first keeps at most one check from this queue
            // pending.
            queue(context).cancelAll(TAG_UPDATER);
            queue(context).add(jsonObjectRequest);
        }
    }

    /**
     * showIgnore is true only for automatic checks and controls whether the ignore checkbox is
     * shown and honoured.
     */
    public void getAlertDialog(final int remoteVersionCode, final String remoteUrl, final boolean showIgnore) {
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_ignore, null);
        final AppCompatCheckBox checkBox = view.findViewById(R.id.ignore);

        CustomDialog customDialog = (CustomDialog) new CustomDialog(context).setTitle(context.getString(R.string.new_update))
                .setMessage(String.format(context.getString(R.string.updater_message), String.valueOf(remoteVersionCode)))
                .setPositiveButton(context.getString(R.string.updater_download), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int j) {
                        try {
                            // Any exception while parsing or launching the URL, such as no app
                            // handling it, is turned into an error toast naming the URL.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(remoteUrl));
                            context.startActivity(i);
                        } catch (Exception e) {
                            Toast.makeText(context, String.format(context.getString(R.string.error_updater), remoteUrl), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int j) {
                        if (showIgnore && checkBox.isChecked()) {
                            // Inserting at index 0 keeps the most recently ignored code first in
                            // the stored list.
                            ignoreVersionCodes.add(0, String.valueOf(remoteVersionCode));
                            tinyDB.putListString(SAVE_KEY_IGNORE, ignoreVersionCodes);
                        }
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // After the cancel button the version is listed already; it is added once.
                        if (showIgnore && checkBox.isChecked() && !ignoreVersionCodes.contains(String.valueOf(remoteVersionCode))) {
                            ignoreVersionCodes.add(0, String.valueOf(remoteVersionCode));
                            tinyDB.putListString(SAVE_KEY_IGNORE, ignoreVersionCodes);
                        }
                    }
                });
        // The checkbox view is only attached for automatic checks; otherwise it stays unchecked
        // and both listeners skip it through showIgnore.
        if (showIgnore)
            customDialog.addView(view);
        customDialog.show();
    }
}
