/*
 * Reports the package of the top activity in the most recent running task, read through
 * ActivityManager.getRunningTasks, or null when that can't be read.
 */
package com.renneza.microguard.modules.appchecker.detectors;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class PreLollipopDetector implements Detector {

    private final ActivityManager activityManager;
    private final PackageManager packageManager;

    public PreLollipopDetector(Context context) {
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        packageManager = context.getPackageManager();
    }

    @Override
    public String getForegroundApp() {
        String foregroundApp = null;
        try {
            // Asking for one task returns at most the top one. An empty list, a missing top
            // activity or an unknown package throws, the exception is swallowed, and the result
            // stays null.
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            ActivityManager.RunningTaskInfo currentTask = tasks.get(0);
            PackageInfo currentActivityPackageInfo = packageManager.getPackageInfo(currentTask.topActivity.getPackageName(), 0);
            foregroundApp = currentActivityPackageInfo.applicationInfo.packageName;
        } catch (Exception e) {
            // Ignore
        }
        return foregroundApp;
    }
}
