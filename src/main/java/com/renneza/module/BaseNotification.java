/*
 * Builds and posts one kind of notification: a title and text on the package-scoped "other"
 * channel that opens either the app's launch activity or, when one is given, a URI.
 * getNotification creates the channel on API 26 and up before tagging the builder with it. The
 * Priority enum maps one level onto both the channel importance scale and the older builder
 * priority scale.
 */
package com.renneza.module;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.renneza.module.BaseFirebaseService.R;

class BaseNotification {

    /**
     * Prefixed with the package name when used, so the channel id becomes, for example,
     * com.example.app_other.
     */
    private static final String CHANNEL_ID = "other";
    private static final String CHANNEL_NAME = "Other";

    /**
     * Recreating an existing channel id does not fail, so this runs for every notification. On API
     * 26 and up the builder's channel id must match the created channel, or the notification is
     * not shown.
     */
    private static NotificationCompat.Builder getNotification(Context context, String channelId, String channelName, Priority priority) {
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, context.getPackageName() + "_" + channelId);
        // The builder takes the priority scale, which governs display below API 26; only the
        // channel takes the importance scale.
        notification.setPriority(Priority.getBelow24(priority));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This branch only runs on API 26 and up, where get() always takes its API 24+ path,
            // so the channel receives an importance value.
            @SuppressLint("WrongConstant") NotificationChannel notificationChannel = new NotificationChannel(context.getPackageName() + "_" + channelId, channelName, priority.get());
            NotificationManagerCompat.from(context).createNotificationChannel(notificationChannel);
            notification.setChannelId(context.getPackageName() + "_" + channelId);
        }
        return notification;
    }

    public static void notify(Context context, String title, String content, String intent) {
        NotificationCompat.Builder notification = getNotification(context, CHANNEL_ID, CHANNEL_NAME, Priority.DEFAULT);
        notification.setSmallIcon(R.mipmap.ic_logo_star);
        notification.setContentTitle(title);
        notification.setContentText(content);
        notification.setOnlyAlertOnce(true);
        notification.setAutoCancel(true);

        try {
            // By default a tap opens the app's launch activity. PendingIntent.FLAG_IMMUTABLE
            // exists only from API 23, hence the version check around it.
            Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                notification.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            } else {
                notification.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // A non-empty intent string is parsed as a URI, and its ACTION_VIEW intent replaces the
        // launch intent set above, so a link in the push wins over opening the app.
        if (!intent.isEmpty()) {
            Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(intent));
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                notification.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            } else {
                notification.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }

        // The id is the current time narrowed to int, which keeps its low 32 bits, so
        // notifications posted in different milliseconds get different ids and do not replace one
        // another.
        NotificationManagerCompat.from(context).notify((int) System.currentTimeMillis(), notification.build());
    }

    /**
     * Each level maps to an IMPORTANCE_ value for channels and to a PRIORITY_ value for the
     * builder.
     */
    private enum Priority {
        MAX, HIGH, DEFAULT, LOW, MIN;

        /**
         * Picks the scale by the running API level: the importance scale on 24 and up, the
         * priority scale below that.
         */
        private int get() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return getAboveAnd24(this);
            } else {
                return getBelow24(this);
            }
        }

        private static int getAboveAnd24(Priority priority) {
            switch (priority) {
                case MAX:
                    return NotificationManagerCompat.IMPORTANCE_MAX;
                case HIGH:
                    return NotificationManagerCompat.IMPORTANCE_HIGH;
                case LOW:
                    return NotificationManagerCompat.IMPORTANCE_LOW;
                case MIN:
                    return NotificationManagerCompat.IMPORTANCE_MIN;
                case DEFAULT:
                default:
                    return NotificationManagerCompat.IMPORTANCE_DEFAULT;
            }
        }

        private static int getBelow24(Priority priority) {
            switch (priority) {
                case MAX:
                    return Notification.PRIORITY_MAX;
                case HIGH:
                    return Notification.PRIORITY_HIGH;
                case LOW:
                    return Notification.PRIORITY_LOW;
                case MIN:
                    return Notification.PRIORITY_MIN;
                case DEFAULT:
                default:
                    return Notification.PRIORITY_DEFAULT;
            }
        }
    }
}
