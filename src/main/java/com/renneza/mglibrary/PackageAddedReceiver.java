/*
 * Reacts to a fresh app install, not an update. It acts only if the user has pro or new-app
 * detection, the deep detective setting is on, its service runs and
 * BackgroundService.hasPermission reports RECORD_AUDIO for the package. It then resolves a display
 * name and posts a notification unless the screen is locked. It counts the detection, stores the
 * package in the detected list and at the front of the current BlockEvent, and shows a toast.
 */
package com.renneza.mglibrary;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.Date;

public class PackageAddedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // An update of an installed app comes with EXTRA_REPLACING and is no new app.
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            if (BaseActivity.isPro(context) || BaseActivity.canDetectNewApps(context)) {

                // The "enable_deepdetective" setting counts as on when it has never been set.
                if (new PreferenceStore(context.getApplicationContext()).getBoolean("enable_deepdetective", true) && DeepDetective.isServiceRunning(context)) {
                    // The data is a package URI, and its scheme-specific part is the bare package
                    // name.
                    String packageName = intent.getData().getEncodedSchemeSpecificPart();

                    if (BackgroundService.hasPermission(context, packageName, Manifest.permission.RECORD_AUDIO, false)) {
                        PackageManager packageManager = context.getPackageManager();

                        String name;

                        ApplicationInfo app = null;
                        try {
                            app = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }
                        // If the app cannot be found, the name falls back to the unknown-process
                        // string.
                        if (app != null) {
                            name = packageManager.getApplicationLabel(app).toString();
                        } else {
                            name = context.getResources().getString(R.string.unknown_process);
                        }

                        // While the keyguard is shown, the notification is skipped, but the
                        // detection is still recorded and the toast still appears.
                        if (!((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {
                            NotificationCenter.postNotification(context, (context.getResources().getString(R.string.new_app)) + " " + name + ".", packageName);
                        }

                        BlockHistory.countDetection(context);
                        BlockHistory.addDetectedApp(context, packageName);

                        // The event for the current time gets the package at index 0, so the
                        // newest detection comes first, and is then saved back.
                        final BlockHistory.BlockEvent event = BlockHistory.getEvent(context, new Date());
                        event.packages.add(0, packageName);
                        BlockHistory.saveEvent(context, event);

                        ToastHelper.show(context.getApplicationContext(), (context.getResources().getString(R.string.new_app)) + " " + name);
                    }
                }
            }
        }
    }
}
