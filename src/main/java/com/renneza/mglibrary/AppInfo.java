/*
 * Value object for one installed app: its label, package, permission count, icon, subtitle and
 * whether it has internet access. The fields are final, set once in the constructor and only read
 * afterwards.
 */
package com.renneza.mglibrary;

import android.graphics.drawable.Drawable;

/**
 * One installed app as the Whitelist and PermissionApps lists show it.
 */
public class AppInfo {
    private final String title;
    private final String packageName;
    private final int permissionCount;
    private final Drawable icon;
    private final String subtitle;
    private final boolean hasInternet;

    /**
     * Stores the arguments as given, without checks, so a null string or icon passes straight
     * through to the lists.
     */
    public AppInfo(String title, String packageName, int permissionCount, Drawable icon, String subtitle, boolean hasInternet) {
        this.title = title;
        this.packageName = packageName;
        this.permissionCount = permissionCount;
        this.icon = icon;
        this.subtitle = subtitle;
        this.hasInternet = hasInternet;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the same title as getTitle, for callers that use the other name.
     */
    public String getName() {
        return title;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Same value as getPackageName.
     */
    public String getPackage() {
        return packageName;
    }

    public int getPermissionCount() {
        return permissionCount;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean hasInternet() {
        return hasInternet;
    }
}
