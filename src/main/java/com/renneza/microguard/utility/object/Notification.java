/*
 * Groups small notification helpers. Priority carries, for one level, the value for both the
 * pre-channel builder API and the channel API. The static calls remove one or all of this app's
 * posted notifications.
 */
package com.renneza.microguard.utility.object;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

public class Notification {

    /**
     * One level for both notification systems: getBelow24 is the builder priority used before
     * channels, getAboveAnd24 the channel importance.
     */
    public enum Priority {
        /**
         * Each pair joins the NotificationCompat priority and the NotificationManager importance
         * of the same name, so choosing one enum value picks both.
         */
        LOW(NotificationCompat.PRIORITY_LOW, NotificationManager.IMPORTANCE_LOW),
        DEFAULT(NotificationCompat.PRIORITY_DEFAULT, NotificationManager.IMPORTANCE_DEFAULT),
        HIGH(NotificationCompat.PRIORITY_HIGH, NotificationManager.IMPORTANCE_HIGH),
        MAX(NotificationCompat.PRIORITY_MAX, NotificationManager.IMPORTANCE_MAX);

        private final int below24;
        private final int aboveAnd24;

        Priority(int below24, int aboveAnd24) {
            this.below24 = below24;
            this.aboveAnd24 = aboveAnd24;
        }

        public int getBelow24() {
            return below24;
        }

        public int getAboveAnd24() {
            return aboveAnd24;
        }
    }

    public static void cancel(Context context, int id) {
        // getSystemService can return null; the call then does nothing instead of throwing.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancel(id) matches only a notification posted with this id and no tag.
        if (manager != null)
            manager.cancel(id);
    }

    public static void cancelAll(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
            manager.cancelAll();
    }
}
