/*
 * Receives device-admin enable and disable events for this app and writes a log line for each one.
 * On disable, when CheckActivity.isCG returns true, it also sends the toggle-protection broadcast.
 */
package com.renneza.microguard.utility.admin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.R;
import com.renneza.microguard.utility.Logfile;
import com.renneza.microguard.utility.Utility;

public class DeviceAdmin extends DeviceAdminReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base receiver dispatches the admin actions to onEnabled and onDisabled.
        super.onReceive(context, intent);
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        Logfile.write(context, context.getString(R.string.log_admin_added));
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Logfile.write(context, context.getString(R.string.log_admin_removed));
        // The broadcast is sent only when this check holds; otherwise removal is only logged.
        if (CheckActivity.isCG(context)) {
            context.sendBroadcast(new Intent(Utility.IntentFilter.toggleProtection(context)));
        }
    }

}
