/*
 * Watches package install and removal broadcasts and passes them to one PackageChanged listener.
 * registerPackageChanges builds a receiver, drops any earlier one and registers the new one on the
 * stored context; release unregisters it. On install, the receiver may start a live scan through
 * Scan.app and then reports packages first installed today. On removal, it reports the package
 * name. Updates, which carry EXTRA_REPLACING, are reported neither as installs nor as removals.
 */
package com.renneza.deepdetective;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;

import com.renneza.deepdetective.scan.Scan;
import com.renneza.microguard.TinyDB;

public class BroadcastListener extends Listener {
    private final Context context;

    private final TinyDB tinyDB;

    private final PackageManager packageManager;
    private BroadcastReceiver receiverPackageChanged;

    public BroadcastListener(Context context) {
        this.context = context;
        tinyDB = new TinyDB(context);
        packageManager = this.context.getPackageManager();
    }

    /**
     * Ignores the IllegalArgumentException the platform throws for a receiver that is not
     * registered, so this can run after a failed registration or twice in a row.
     */
    private void unregisterNewPackages() {
        try {
            context.unregisterReceiver(receiverPackageChanged);
        } catch (IllegalArgumentException e) {/* NOTHING */}
        receiverPackageChanged = null;
    }

    public void registerPackageChanges(PackageChanged listener) {
        // Only one receiver is kept; a second call drops the first so broadcasts are not delivered
        // twice.
        if (receiverPackageChanged != null)
            unregisterNewPackages();

        receiverPackageChanged = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() != null && intent.getData() != null) {
                    String action = intent.getAction();
                    // For a data URI such as package:a.b this yields a.b.
                    String pkg = intent.getData().getEncodedSchemeSpecificPart();

                    if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                        // The live scan also runs for updates, because it comes before the
                        // EXTRA_REPLACING check.
                        if (tinyDB.getBoolean("enable_deepdetective_live", false))
                            Scan.app(context, pkg, listener);

                        if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
                            return;

                        try {
                            // Reports the package only when its first install time falls on the
                            // current day in the device's time zone; a package that is already
                            // gone again throws NameNotFoundException and is dropped silently.
                            if (DateUtils.isToday(packageManager.getPackageInfo(pkg, 0).firstInstallTime)) {
                                listener.detectedNewPackage(pkg);
                            }
                        } catch (PackageManager.NameNotFoundException ignored) {
                            // Do Nothing
                        }
                    } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                        if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
                            return;
                        if (listener != null)
                            listener.packageRemoved(pkg);
                    }
                }
            }
        };

        IntentFilter filters = new IntentFilter();
        filters.addAction(Intent.ACTION_PACKAGE_ADDED);
        filters.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filters.addDataScheme("package");

        try {
            context.registerReceiver(receiverPackageChanged, filters);
        } catch (Exception e) {
            // A context that refuses receivers refuses them again: give up, nothing is registered.
            unregisterNewPackages();
        }
    }

    public void release() {
        unregisterNewPackages();
    }
}
