/*
 * Application object that, on process start, stores itself as the shared instance, initialises
 * MYPS and PSUpdater, loads the locale, starts an asynchronous purchase check, seeds the
 * DeepDetective pro flag and reloads saved threats. Found threats live in two maps keyed by
 * package name: the Spyware records, and display items for the details list kept in insertion
 * order. putThreats and removeThreat keep both maps in step and, except while loading, write the
 * whole threat list back under found_threats, so getDeviceStatus and isSafe follow exactly the
 * threats added and not yet removed.
 */
package com.renneza.microguard;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;
import androidx.work.Configuration;

import com.renneza.deepdetective.DeepDetective;
import com.renneza.deepdetective.spyware.Spyware;
import com.renneza.microguard.utility.Utility;
import com.renneza.microguard.utility.adapter.DetailsAdapter;
import com.renneza.microguard.utility.language.Language;
import com.renneza.module.myps.MYPS;
import com.renneza.module.updater.PSUpdater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceStatus extends MultiDexApplication implements Configuration.Provider {
    /**
     * Set once in initializeApp; getInstance returns null until this application's onCreate has
     * run.
     */
    private static DeviceStatus deviceInstance;

    private TinyDB tinyDB;
    public boolean mainIsVisible = false;

    private Map<String, Spyware> threats = new HashMap<>();
    /**
     * Insertion-ordered, so getItems lists threats in the order they were added.
     */
    private LinkedHashMap<String, DetailsAdapter.Items> threatItems = new LinkedHashMap<>();
    public static DeviceStatus getInstance() {
        return deviceInstance;
    }

    /**
     * WorkManager sets itself up from this when it is first asked for and its startup provider has
     * not run (as under a host that starts no providers).
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    private void initializeApp() {
        // The guard turns a repeated call into a no-op, so the helpers are set up once per
        // process.
        if (deviceInstance == null) {
            deviceInstance = this;

            MYPS.init(this);

            PSUpdater.init(this);

            tinyDB = new TinyDB(getApplicationContext());
            updateLocale();

            // Returns before billing answers; if checkSubs completes, it sets the DeepDetective
            // pro flag again and replaces the value seeded below.
            CheckActivity.checkProfessional(this, null);

            boolean isPro = CheckActivity.hasSubscription(this);
            DeepDetective dd = DeepDetective.initialize(this);
            dd.isProUser = isPro;

            // Runs after tinyDB is created, which loadData reads from.
            loadData();
        }
    }

    private void loadData() {
        try {
            PackageManager packageManager = getPackageManager();
            // Load previously stored threats that are still installed
            for (final Object object : tinyDB.getListObject("found_threats", Spyware.class)) {
                if (object instanceof Spyware) {
                    Spyware value = (Spyware) object;
                    if (Utility.isPackageInstalled(value.getPkgName(), packageManager)) {
                        // Passes false because the list was just read from storage and needs no
                        // rewrite.
                        putThreats(value, false);
                    }
                }
            }
        } catch (NullPointerException ignore) {
        }
    }

    public Status getDeviceStatus() {
        // Any stored record counts, including one that only has warning reasons, so a single entry
        // reports Threat.
        if (threats.size() > 0)
            return Status.Threat;
        else return Status.Safe;
    }

    public ArrayList<DetailsAdapter.Items> getItems() {
        // Returns a copy, so callers can change the list without touching threatItems.
        return new ArrayList<>(threatItems.values());
    }

    public Map<String, Spyware> getThreats() {
        // Returns the live map, so a change made through it bypasses threatItems and the saved
        // list.
        return threats;
    }

    public boolean isSafe() {
        return threats.isEmpty();
    }

    /**
     * Applies the stored language (or the device one, if supported) to the app's resources.
     */
    public void updateLocale() {
        Language.load(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initializeApp();
    }

    public boolean putThreats(Spyware spyware) {
        return putThreats(spyware, true);
    }

    public boolean putThreats(Spyware spyware, boolean saveList) {
        String pkgName = spyware.getPkgName();
        // A package already present is left unchanged and false is returned, so the first record
        // for a package wins and later reasons are not merged into it.
        if (threats.get(pkgName) == null) {
            threats.put(spyware.getPkgName(), spyware);
            threatItems.put(spyware.getPkgName(), DetailsAdapter.Items.createThreat(spyware));

            if (saveList)
                tinyDB.putListObject("found_threats", new ArrayList<>(threats.values()));

            return true;
        } else return false;
    }

    public Spyware removeThreat(String pkgName) {
        Spyware remove = threats.remove(pkgName);
        if (remove != null) {
            threatItems.remove(remove.getPkgName());

            // Saves only when an entry was actually removed.
            tinyDB.putListObject("found_threats", new ArrayList<>(threats.values()));
        }
        return remove;
    }

    public enum Status {
        Safe,
        Threat
    }
}
