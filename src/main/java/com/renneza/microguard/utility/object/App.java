/*
 * Holds one app's display data for the whitelist. It is built either from an ApplicationInfo, with
 * label and icon loaded through the PackageManager, or from values already at hand. Only the
 * whitelisted flag can change afterwards, through setWhitelisted; every other field is final.
 */
package com.renneza.microguard.utility.object;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * One row of the whitelist: an app's label, package and icon, and whether it is whitelisted,
 * recommended and a system app.
 */
public class App {

    private final String label;
    private final String packageName;
    private final Drawable icon;
    private boolean whitelisted;
    private final boolean recommended;
    private final boolean system;

    /**
     * Loads the label and icon from the PackageManager.
     */
    public App(Context context, ApplicationInfo applicationInfo, boolean whitelisted, boolean recommended, boolean system) {
        PackageManager packageManager = context.getPackageManager();
        // loadLabel falls back to the package name when the app declares no label, and toString
        // turns the CharSequence into a plain String.
        this.label = applicationInfo.loadLabel(packageManager).toString();
        this.packageName = applicationInfo.packageName;
        // loadIcon falls back to the default app icon when the app has none, and the Drawable is
        // kept for the life of this object.
        this.icon = applicationInfo.loadIcon(packageManager);
        this.whitelisted = whitelisted;
        this.recommended = recommended;
        this.system = system;
    }

    /**
     * Takes values that were already loaded, so it needs no Context and makes no PackageManager
     * lookup.
     */
    public App(String label, String packageName, Drawable icon, boolean whitelisted, boolean recommended, boolean system) {
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
        this.whitelisted = whitelisted;
        this.recommended = recommended;
        this.system = system;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isWhitelisted() {
        return whitelisted;
    }

    public void setWhitelisted(boolean whitelisted) {
        this.whitelisted = whitelisted;
    }

    public boolean isRecommended() {
        return recommended;
    }

    public boolean isSystem() {
        return system;
    }
}
