/*
 * Sets a one-time wall-clock alarm that sends a broadcast at the next 16:00 local time. The action
 * is the package name joined with "_notify_expire", so a receiver must listen for that action. Any
 * exception is swallowed, so callers get no error.
 */
package com.renneza.microguard.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public class LicenseActivation {

    private static final int NOTIFY_HOUR_OF_DAY = 16;
    public static final String INTENTFILTER_NOTIFY_EXPIRE = "notify_expire";
    public static final String SAVE_KEY_EXPIRE_DATE = "expire_date";

    public static void registerNotify(Context context) {
        try {
            Intent intent = new Intent(context.getPackageName() + "_" + INTENTFILTER_NOTIFY_EXPIRE);
            PendingIntent pendingIntent;
            // FLAG_IMMUTABLE only exists from API 23, so older releases pass FLAG_UPDATE_CURRENT
            // alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Calendar notifyTime = Calendar.getInstance();
            notifyTime.setTimeInMillis(System.currentTimeMillis());
            // At 17:30 on the 5th the alarm moves to 16:00 on the 6th; at 09:10 it stays at 16:00
            // today.
            if (notifyTime.get(Calendar.HOUR_OF_DAY) >= NOTIFY_HOUR_OF_DAY) {
                notifyTime.add(Calendar.DAY_OF_MONTH, 1);
            }
            notifyTime.set(Calendar.HOUR_OF_DAY, NOTIFY_HOUR_OF_DAY);
            notifyTime.set(Calendar.MINUTE, 0);
            notifyTime.set(Calendar.SECOND, 0);
            // RTC does not wake a sleeping device. An equal PendingIntent replaces any earlier
            // alarm.
            alarmManager.set(AlarmManager.RTC, notifyTime.getTimeInMillis(), pendingIntent);
        } catch (Exception ignored) {
        }
    }
}
