package com.renneza.mglibrary;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Starts and stops the microphone block. MicProtection holds the recorder and stores "running"
 * once recording is verified; callers poll the state afterwards and store "micDisabled" (the
 * user's protected state) themselves.
 */
public class MicGuard {
    /** Set when MicProtection verified its recording in this process: a new process holds none. */
    private static boolean recording;

    /**
     * While blocked the running MicProtection keeps its one recorder: starting it again would
     * open a second one over it.
     */
    public static void blockMicrophone(Context context) {
        if (!isMicrophoneBlocked(context)) context.startService(new Intent(context, MicProtection.class));
    }

    public static void blockMic(Context context) {
        blockMicrophone(context);
    }

    public static void enableProtection(Context context) {
        blockMicrophone(context);
    }

    /**
     * A temporary release (whitelisted app, lock screen): MicProtection.onDestroy never clears
     * "running", so it is cleared here.
     */
    public static void releaseMicrophone(Context context) {
        context.stopService(new Intent(context, MicProtection.class));
        recording = false;
        new PreferenceStore(context).putBoolean("running", false);
    }

    public static void unblockMic(Context context) {
        releaseMicrophone(context);
        BlockHistory.log(context, context.getString(R.string.mic_unprotected));
    }

    public static void disableProtection(Context context) {
        unblockMic(context);
    }

    public static boolean isMicrophoneBlocked(Context context) {
        return recording && new PreferenceStore(context).getBoolean("running", false);
    }

    public static boolean isBlocked(Context context) {
        return isMicrophoneBlocked(context);
    }

    public static boolean isMicBlocked(Context context) {
        return isMicrophoneBlocked(context);
    }

    public static boolean isProtectionEnabled(Context context) {
        return new PreferenceStore(context).getBoolean("micDisabled", false);
    }

    public static boolean isProtected(Context context) {
        return isProtectionEnabled(context);
    }

    public static boolean isMicBlockSupported(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public static void onMicBlocked(Context context) {
        recording = true;
        BlockHistory.log(context, context.getString(R.string.mic_protected));
        notifyChanged(context);
    }

    /**
     * Redraws the home-screen widgets with the stored state.
     */
    public static void notifyChanged(Context context) {
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, MyWidgetProvider.class));
        Intent intent = new Intent(context, MyWidgetProvider.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    public static void refreshMic(Context context) {
        notifyChanged(context);
    }

    public static void updateState(Context context) {
        notifyChanged(context);
    }
}
