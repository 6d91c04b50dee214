/*
 * Started service that polls the foreground package on a repeating Handler timer and switches the
 * microphone through MicGuard as apps change. onStartCommand initialises state once and posts the
 * loop, and each tick runs checkForegroundApp. That method compares the current package with the
 * head of recentPackages and picks block or release from whitelisting and the RECORD_AUDIO
 * requests of the current and previous app. It then pushes the package onto the history and may
 * call notifyBlocked, which shows a notification and records the event in BlockHistory. onDestroy
 * stops the loop and unregisters the two receivers registered at start.
 */
package com.renneza.mglibrary;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class BackgroundService extends Service {

    private PreferenceStore preferences;
    private final Handler handler = new Handler();
    private IgnoreTodayReceiver ignoreTodayReceiver = new IgnoreTodayReceiver();
    private IgnoreAlwaysReceiver ignoreAlwaysReceiver = new IgnoreAlwaysReceiver();

    /**
     * True after the microphone was released for the lock screen, so the release happens once per
     * lock rather than on every poll.
     */
    private boolean wasBlocked = false;

    private PackageManager packageManager;
    private KeyguardManager keyguardManager;

    /**
     * Most recent foreground packages, newest at index 0 and at most 10 entries; onStartCommand
     * seeds it with "null" so get(0) has an element on the first poll.
     */
    private ArrayList<String> recentPackages = new ArrayList<>();

    /**
     * On Lollipop and later, asks UsageStatsManager for daily stats over the last 1,000,000 ms
     * (about 16.7 minutes) and keys them by last use time in a TreeMap. lastKey then gives the
     * most recently used package, and entries with equal times overwrite each other. Returns
     * "NULL" when nothing is reported; older versions take the process name of the first entry in
     * getRunningAppProcesses.
     */
    public static String getForegroundPackage(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE); //noinspection ResourceType
            long currentTime = System.currentTimeMillis();
            List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, currentTime - 1000 * 1000, currentTime);

            if (stats != null && stats.size() > 0) {
                SortedMap<Long, UsageStats> runningTask = new TreeMap<>();
                for (UsageStats usageStats : stats)
                    runningTask.put(usageStats.getLastTimeUsed(), usageStats);

                if (runningTask != null && !runningTask.isEmpty())
                    return runningTask.get(runningTask.lastKey()).getPackageName();
                else
                    return "NULL";
            } else
                return "NULL";
        } else {
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.RunningAppProcessInfo RunningTask = mActivityManager.getRunningAppProcesses().get(0);
            return RunningTask.processName;
        }
    }

    private void checkForegroundApp() {
        String currentApp = getForegroundPackage(this);

        // While the lock screen is active, release the microphone once
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            if (!wasBlocked) {
                wasBlocked = true;
                MicGuard.releaseMicrophone(this);
                System.out.println("BLOCKED");
            }
        } else {
            // Leaving the lock screen clears the flag, so the next lock releases again.
            if (wasBlocked)
                wasBlocked = false;

            // Only act when the foreground app has changed
            if (!currentApp.equals(recentPackages.get(0))) {
                // Decision order matters: a whitelisted app releases first, otherwise an app
                // requesting RECORD_AUDIO blocks, otherwise the previous app decides. The
                // autoprotection flag suppresses blocking but not releasing.
                if (MicGuard.isProtectionEnabled(this)) {
                    if (Whitelist.isWhitelisted(this, currentApp)) {
                        MicGuard.releaseMicrophone(this);
                        System.out.println("WHITELISTED");
                    } else if (hasPermission(this, currentApp, Manifest.permission.RECORD_AUDIO, false)) {
                        if (!preferences.getBoolean("currently_in_autoprotectionmode", false)) {
                            MicGuard.blockMicrophone(this);
                            System.out.println("HAS PERMISSION");
                        }
                    } else if (hasPermission(this, recentPackages.get(0), Manifest.permission.RECORD_AUDIO, true)) {
                        // Switching to System UI releases regardless of which permitted app came
                        // before.
                        if (currentApp.equals("com.android.systemui")) {
                            MicGuard.releaseMicrophone(this);
                            System.out.println("STOP");
                        } else if (!hasPermission(this, currentApp, Manifest.permission.RECORD_AUDIO, false) && recentPackages.get(0).equals("com.android.systemui")) {
                            MicGuard.releaseMicrophone(this);
                            System.out.println("STOP");
                        } else if (!preferences.getBoolean("currently_in_autoprotectionmode", false)) {
                            MicGuard.blockMicrophone(this);
                            System.out.println("KEEP BLOCKING DUE TO PREVIUOS: " + recentPackages.get(0));
                        }
                    } else {
                        MicGuard.releaseMicrophone(this);
                        System.out.println("STOP");
                    }
                }

                // Pushes the new package on top and drops the oldest; with 11 entries after the
                // add, index 10 is removed, leaving 10.
                recentPackages.add(0, currentApp);
                if (recentPackages.size() > 10)
                    recentPackages.remove(recentPackages.size() - 1);

                // Notifications are only for other apps that request RECORD_AUDIO, whether or not
                // the microphone was blocked above.
                if (!currentApp.equals(getPackageName())) {
                    if (hasPermission(this, currentApp, Manifest.permission.RECORD_AUDIO, false)) {
                        ApplicationInfo info = null;
                        try {
                            info = packageManager.getApplicationInfo(currentApp, PackageManager.GET_META_DATA);
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }
                        // Falls back to the unknown_process string when the package cannot be
                        // looked up.
                        String apptitle = info != null ? packageManager.getApplicationLabel(info).toString() : getResources().getString(R.string.unknown_process);
                        // With premium or the unlock, any such app is notified unless it was the
                        // last one notified or the lock screen is up; otherwise only system apps
                        // qualify.
                        if (BaseActivity.isPremium(this) || BaseActivity.hasDeepDetectiveUnlock(this)) {
                            if (!BlockHistory.getLastPackage(this).equals(currentApp) && !keyguardManager.inKeyguardRestrictedInputMode())
                                notifyBlocked(apptitle, currentApp);
                        } else {
                            // When info is null the flags read throws, and the catch skips the
                            // notification.
                            try {
                                if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && !keyguardManager.inKeyguardRestrictedInputMode())
                                    notifyBlocked(apptitle, currentApp);
                            } catch (NullPointerException ignored) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The wording depends on whether protection is on: "blocked for" plus the name, or the name
     * plus the access text. Afterwards the package is stored as last notified, which
     * checkForegroundApp uses to avoid repeats. The block count and history are updated, and the
     * package goes to the front of the event BlockHistory returns for the current date.
     */
    private void notifyBlocked(String appName, String packageName) {
        if (MicGuard.isProtectionEnabled(this)) {
            NotificationCenter.postNotification(this, getResources().getString(R.string.blocked_for) + " " + appName + ".", packageName);
            ToastHelper.show(this, getResources().getString(R.string.blocked_for) + " " + appName);
        } else {
            NotificationCenter.postNotification(this, appName + " " + getResources().getString(R.string.access_mic) + ".", packageName);
            ToastHelper.show(this, appName + " " + getResources().getString(R.string.access_mic));
        }

        BlockHistory.setLastPackage(this, packageName);
        BlockHistory.increaseBlockCount(this);
        BlockHistory.addToHistory(this, packageName);

        BlockHistory.BlockEvent blockEvent = BlockHistory.getEvent(this, new Date());
        blockEvent.packages.add(0, packageName);
        BlockHistory.saveEvent(this, blockEvent);
    }

    /**
     * Returns true only if the package's manifest requests the permission; an unknown package logs
     * the exception and yields false.
     */
    public static boolean hasPermission(Context context, String packagename, String permission, boolean previousApp) {
        // System UI and the launcher count as permitted when checked as the previous app
        if (previousApp && (packagename.equals("com.android.systemui") || packagename.equals(getHomePackage(context))))
            return true;

        boolean result = false;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_PERMISSIONS);
            String[] permissions = info.requestedPermissions;
            if (permissions != null) {
                if (Arrays.asList(permissions).contains(permission))
                    result = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Resolves the default handler for a HOME intent; if nothing resolves, the
     * NullPointerException is swallowed and "nil" is returned, so the launcher comparison in
     * hasPermission fails.
     */
    private static String getHomePackage(Context context) {
        String packageName = "nil";
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            packageName = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
        } catch (NullPointerException ignored) {
        }
        return packageName;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback, which ends the self-reposting poll loop.
        handler.removeCallbacksAndMessages(null);
        // Both receivers are registered only in the first onStartCommand; unregistering one that
        // was never registered throws IllegalArgumentException.
        unregisterReceiver(ignoreTodayReceiver);
        unregisterReceiver(ignoreAlwaysReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while running keeps its one poll loop and its receivers.
        if (preferences != null) return START_STICKY;
        // preferences doubles as the initialised flag checked above, so a second start returns
        // before any registration or loop is repeated.
        preferences = new PreferenceStore(this);
        recentPackages.add("null");

        packageManager = this.getPackageManager();
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        registerReceiver(ignoreTodayReceiver, new IntentFilter("com.android.mglibrary.ignore_today"));
        registerReceiver(ignoreAlwaysReceiver, new IntentFilter("com.android.mglibrary.ignore_always"));

        // The runnable re-posts itself after each check and rereads "delay" (default 300 ms) each
        // time, so a changed delay takes effect on the next tick.
        handler.postDelayed(new Runnable() {
            public void run() {
                checkForegroundApp();
                handler.postDelayed(this, preferences.getInt("delay", 300));
            }
        }, preferences.getInt("delay", 300));

        // START_STICKY asks the system to recreate the service after it is killed, which reruns
        // onStartCommand with fresh fields.
        return START_STICKY;
    }
}
