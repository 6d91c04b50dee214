package com.renneza.mglibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The "ignore always" action of a Deep Detective notification: the app goes on the ignore list and
 * its notification is withdrawn.
 */
public class IgnoreAlwaysReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BlockHistory.addIgnoredAlways(context, intent.getStringExtra("Package"));
        NotificationCenter.cancelNotification(context, intent.getIntExtra("ID", 0));
    }
}
