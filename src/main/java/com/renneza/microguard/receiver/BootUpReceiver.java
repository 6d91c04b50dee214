package com.renneza.microguard.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renneza.microguard.activity.settings.Settings;
import com.renneza.microguard.service.jobs.JobBoot;

/**
 * Starts protection after a reboot when autostart is on. SettingsGeneral also enables or disables
 * this component with the autostart switch.
 */
public class BootUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && Settings.isBoot(context)) {
            JobBoot.schedule(context);
        }
    }
}
