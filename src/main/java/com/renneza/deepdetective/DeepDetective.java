package com.renneza.deepdetective;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.renneza.deepdetective.cloud.DownloadSignWorker;
import com.renneza.deepdetective.database.Database;

/**
 * The library's process singleton, created once by the app's Application. It holds whether the
 * user may use the signature cloud (isProUser, set only from the app's licence state) and gives out
 * the signature database, the Volley queue and WorkManager.
 */
public class DeepDetective {
    private static DeepDetective instance;

    /**
     * Cloud.loadEntries and DownloadSignWorker refuse to download while this is false.
     */
    public boolean isProUser = false;

    private final Context context;
    private final Database database;
    private RequestQueue requestQueue;

    private DeepDetective(Context context) {
        this.context = context;
        this.database = new Database(context);
    }

    /**
     * Later calls return the first instance. The automatic signature check is queued to run one
     * hour later, keeping a check that is already pending.
     */
    public static synchronized DeepDetective initialize(Context context) {
        if (instance == null) {
            instance = new DeepDetective(context.getApplicationContext());
            DownloadSignWorker.start(false, true, ExistingWorkPolicy.KEEP);
        }
        return instance;
    }

    /**
     * Throws IllegalStateException before initialize.
     */
    public static DeepDetective getInstance() {
        if (instance == null)
            throw new IllegalStateException("DeepDetective.initialize was not called");
        return instance;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Created on first use.
     */
    public synchronized RequestQueue queue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);
        return requestQueue;
    }

    public Database database() {
        return database;
    }

    public Database getDatabase() {
        return database;
    }

    public WorkManager getWorkManager() {
        return WorkManager.getInstance(context);
    }
}
