/*
 * Reacts to BOOT_COMPLETED only for premium or autostart-unlocked installs that have launched
 * before. With "autorun_boot" on (the default) it enables monitoring and blocks the microphone;
 * otherwise it turns both flags off and only refreshes the service and the MicGuard state.
 */
package com.renneza.mglibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class BootUpReceiver extends BroadcastReceiver {

    /**
     * Acts only if the microphone is not yet blocked. 150 ms after requesting the block, it
     * re-reads the state, records the outcome in "micDisabled" and toasts success or failure, then
     * ensures the service runs and refreshes MicGuard. If the microphone is already blocked, none
     * of this runs.
     */
    public void applyMicState(final Context context, final PreferenceStore preferences) {
        if (!MicGuard.isMicrophoneBlocked(context)) {
            MicGuard.blockMicrophone(context);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (MicGuard.isMicrophoneBlocked(context)) {
                        preferences.putBoolean("micDisabled", true);
                        ToastHelper.show(context, context.getResources().getString(R.string.mic_protected));
                    } else {
                        preferences.putBoolean("micDisabled", false);
                        ToastHelper.show(context, context.getResources().getString(R.string.change_impossible));
                    }
                    NotificationCenter.ensureServiceRunning(context);
                    MicGuard.updateState(context);
                }
            }, 150);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            if (BaseActivity.isPremium(context) || BaseActivity.hasAutostartUnlock(context)) {
                PreferenceStore preferences = new PreferenceStore(context.getApplicationContext());
                // "firstLaunch" defaults to true, so a device where it was never cleared does
                // nothing at boot.
                if (!preferences.getBoolean("firstLaunch", true)) {
                    if (preferences.getBoolean("autorun_boot", true)) {
                        preferences.putBoolean("enable_deepdetective", true);
                        DeepDetective.startIfEnabled(context, true);
                        applyMicState(context, preferences);
                    } else {
                        preferences.putBoolean("enable_deepdetective", false);
                        preferences.putBoolean("micDisabled", false);
                        NotificationCenter.ensureServiceRunning(context);
                        MicGuard.updateState(context);
                    }
                }
            }
        }
    }
}
