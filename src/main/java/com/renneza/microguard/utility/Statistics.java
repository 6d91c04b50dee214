/*
 * Keeps app-usage records in TinyDB. Per-day Statistic objects sit as one list under a single key,
 * newest first and capped by Settings.getMaxReports. Callers fetch a day with get, change it, and
 * persist it with update, which replaces the entry with the same date string or prepends a new one
 * via add. Separate per-key timestamp lists feed the ten-minute notification cooldown in
 * canNotify, alongside an ignore_always package list and an overall detection counter. The
 * disable_logging flag blocks add, update, protocolApp and addCount, but not the ignore list
 * methods.
 */
package com.renneza.microguard.utility;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.TinyDB;
import com.renneza.microguard.activity.settings.Settings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Statistics {

    public static final String dateFormat = "yyyyMMdd";
    public static final String dateFormat_time = "yyyyMMddHHmmss";


    public static List<Statistic> getAllStatistics(Context mContext) {
        List<Statistic> result = new ArrayList<>();
        try {
            SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.getDefault());

            TinyDB tinyDB = new TinyDB(mContext);
            ArrayList<Object> saves = tinyDB.getListObject("savekey_statistics_new", Statistic.class);

            for (int i = 0; i < saves.size(); i++) {
                // Only index 0 is checked, because add and update keep the newest day at the
                // front. Today's still-open record is therefore left out, and older days are
                // returned in stored order.
                if (i == 0 && ((Statistic) saves.get(0)).date.equals(format.format(new Date())))
                    continue;

                result.add((Statistic) saves.get(i));
            }
        } catch (Exception ignore) {
        }
        return result;
    }

    public static Statistic get(Context mContext, Date date) {
        TinyDB tinyDB = new TinyDB(mContext);
        ArrayList<Object> saves = tinyDB.getListObject("savekey_statistics_new", Statistic.class);
        String stringDate = new SimpleDateFormat(dateFormat, Locale.getDefault()).format(date);

        for (int i = 0; i < saves.size(); i++) {
            // Days are matched by their formatted yyyyMMdd string, so any time on the same
            // calendar day finds the same record.
            if (stringDate.equals(((Statistic) saves.get(i)).date)) {
                return (Statistic) saves.get(i);
            }
        }

        // The fresh Statistic is not stored here; it is only saved when passed to update or add.
        return new Statistic(date);
    }

    public static void add(Context mContext, Statistic statistic) {
        TinyDB tinyDB = new TinyDB(mContext);
        if (tinyDB.getBoolean("disable_logging", false)) {
            return;
        }

        ArrayList<Object> saves = tinyDB.getListObject("savekey_statistics_new", Statistic.class);
        saves.add(0, statistic);

        int maxReports = Settings.getMaxReports(mContext);
        // Each call drops at most the single oldest entry. A list already longer than the limit
        // therefore shrinks by only one entry per add.
        if (saves.size() > maxReports)
            saves.remove(saves.size() - 1);

        tinyDB.putListObject("savekey_statistics_new", saves);
    }

    public static void update(Context mContext, Statistic statistic) {
        TinyDB tinyDB = new TinyDB(mContext);
        ArrayList<Object> saves = tinyDB.getListObject("savekey_statistics_new", Statistic.class);

        // The list has already been read at this point, but nothing is written while logging is
        // disabled.
        if (tinyDB.getBoolean("disable_logging", false)) {
            return;
        }

        int position = -1;
        for (int i = 0; i < saves.size(); i++) {
            if (statistic.date.equals(((Statistic) saves.get(i)).date)) {
                position = i;
                break;
            }
        }

        if (position >= 0) {

            // Inserting at position pushes the old record to position + 1, which is then removed,
            // so the new record takes the old record's exact slot.
            saves.add(position, statistic);
            saves.remove(position + 1);

            tinyDB.putListObject("savekey_statistics_new", saves);
        } else {
            // A date not yet stored goes through add, so it is prepended and subject to the size
            // cap and the logging check.
            add(mContext, statistic);
        }
    }


    /**
     * Returns date2 minus date1 in milliseconds, positive when date1 is earlier. If the
     * subtraction throws, such as on a null date, the result is Integer.MAX_VALUE.
     */
    private static long difference(Date date1, Date date2) {
        long d = Integer.MAX_VALUE;
        try {
            d = date2.getTime() - date1.getTime();
        } catch (Exception ignore) {
        }
        return d;
    }


    public static class Statistic {
        @SerializedName("logfile")
        public ArrayList<Logfile> logfile = new ArrayList<>();

        @SerializedName("date")
        public String date;

        @SerializedName("blockedApps")
        public ArrayList<String> blockedApps = new ArrayList<>();

        @SerializedName("notBlockedApps")
        public ArrayList<String> notBlockedApps = new ArrayList<>();

        @SerializedName("newDetectedApps")
        public ArrayList<String> newDetectedApps = new ArrayList<>();

        @SerializedName("notifications")
        public ArrayList<Notification> notifications = new ArrayList<>();

        /**
         * The formatted date string is the record's identity, used by get, update and
         * getAllStatistics to match days.
         */
        public Statistic(Date date) {
            this.date = new SimpleDateFormat(Statistics.dateFormat, Locale.getDefault()).format(date);
        }

        public int getBlockAmount() {
            return blockedApps.size();
        }
    }


    public static void protocolApp(Context mContext, String key, boolean access) {

        TinyDB tinyDB = new TinyDB(mContext);
        if (tinyDB.getBoolean("disable_logging", false)) {
            return;
        }

        // Access events and notification events use separate lists: key plus "_canAccess" for
        // access, the bare key otherwise. canNotify reads both.
        ArrayList<String> protocol = tinyDB.getListString(access ? (key + "_canAccess") : key);

        // Prepending keeps the latest timestamp at index 0, which is the only element canNotify
        // inspects. The list is never trimmed here.
        protocol.add(0, new SimpleDateFormat(Statistics.dateFormat_time, Locale.getDefault()).format(new Date()));

        tinyDB.putListString(access ? (key + "_canAccess") : key, protocol);
    }


    // Returns false while the key is ignored (pro only) or still within the ten-minute notification cooldown
    public static boolean canNotify(Context mContext, String key) {

        // The ignore list only suppresses notifications when the pro check also passes; otherwise
        // ignored keys fall through to the cooldown test.
        if (containsIgnoreAlways(mContext, key) && CheckActivity.hasPro(mContext)) {
            return false;
        }

        TinyDB tinyDB = new TinyDB(mContext);

        ArrayList<String> listNotify = tinyDB.getListString(key);
        ArrayList<String> listCanAccess = tinyDB.getListString(key + "_canAccess");
        long diffNotify;

        try {

            // An empty list counts as "long ago" via Integer.MAX_VALUE, which is far above the
            // ten-minute threshold.
            if (listNotify.isEmpty()) diffNotify = Integer.MAX_VALUE;
            else
                diffNotify = difference(
                        new SimpleDateFormat(Statistics.dateFormat_time, Locale.getDefault()).parse(listNotify.get(0)),
                        new Date());

            long diffCanAccess = listCanAccess.isEmpty() ? Integer.MAX_VALUE : difference(
                    new SimpleDateFormat(Statistics.dateFormat_time, Locale.getDefault()).parse(listCanAccess.get(0)),
                    new Date());


            // A negative difference means the latest timestamp lies in the future. diffNotify is
            // then set to Integer.MAX_VALUE, but a negative diffCanAccess still fails its own
            // check in the return.
            if (diffCanAccess >= 0L) {
                if (diffNotify >= 0L) {
                } else {
                    diffNotify = Integer.MAX_VALUE;
                }
            } else {
                diffNotify = Integer.MAX_VALUE;
            }

            // Both lists must be older than 600000 ms. For example, a notification logged five
            // minutes ago gives diffNotify 300000, which is under 600000, so the result is false.
            return diffNotify > 10 * 60 * 1000L && diffCanAccess > 10 * 60 * 1000L;
        } catch (ParseException ignore) {
        }

        // Reached only when a stored timestamp cannot be parsed; notifying is then allowed.
        return true;
    }


    public static void createRandom(Context mContext) {
    }


    public static void addCount(Context mContext) {
        TinyDB tinyDB = new TinyDB(mContext);
        if (tinyDB.getBoolean("disable_logging", false)) {
            return;
        }

        // The counter starts at 0 when unset and grows by one per call.
        tinyDB.putInt("detected_overall", tinyDB.getInt("detected_overall", 0) + 1);
    }

    public static void addIgnoreAlways(Context mContext, String pkg) {
        TinyDB tinyDB = new TinyDB(mContext);
        ArrayList<String> list = tinyDB.getListString("ignore_always");

        // The contains check keeps the list free of duplicates, so removeIgnoreAlways needs to
        // remove only one occurrence.
        if (!list.contains(pkg)) {
            list.add(pkg);
            tinyDB.putListString("ignore_always", list);
        }
    }

    private static boolean containsIgnoreAlways(Context mContext, String pkg) {
        TinyDB tinyDB = new TinyDB(mContext);
        ArrayList<String> list = tinyDB.getListString("ignore_always");

        return list.contains(pkg);
    }

    public static boolean removeIgnoreAlways(Context mContext, String pkg) {
        TinyDB tinyDB = new TinyDB(mContext);
        ArrayList<String> list = tinyDB.getListString("ignore_always");

        // Returns whether the package was present, writing back only when something was removed.
        if (list.contains(pkg)) {
            list.remove(pkg);
            tinyDB.putListString("ignore_always", list);

            return true;
        }

        return false;
    }


    public static class Notification {

        /**
         * Sorts notifications into categories; every notification defaults to Normal unless a type
         * is passed in.
         */
        public enum Type {
            Normal,
            DeepDetective
        }

        @SerializedName("type")
        private Type type = Type.Normal;

        @SerializedName("timeStamp")
        private String timeStamp;

        @SerializedName("title")
        private String title;

        @SerializedName("contentText")
        private String contentText;


        public Notification(String title, String contentText) {
            this.title = title;
            this.contentText = contentText;
            // The timestamp records creation time in yyyyMMddHHmmss form, not a time supplied by
            // the caller.
            this.timeStamp = new SimpleDateFormat(Statistics.dateFormat_time, Locale.getDefault()).format(new Date());
        }

        public Notification(Type type, String title, String contentText) {
            this.type = type;
            this.title = title;
            this.contentText = contentText;
            this.timeStamp = new SimpleDateFormat(Statistics.dateFormat_time, Locale.getDefault()).format(new Date());
        }

        public String getContentText() {
            return contentText;
        }

        public String getTimeStamp() {
            return timeStamp;
        }

        public String getTitle() {
            return title;
        }

        public Type getType() {
            return type;
        }
    }

    public static class Logfile {

        @SerializedName("mTime")
        private String mTime = new SimpleDateFormat(Statistics.dateFormat_time, Locale.getDefault()).format(new Date());

        @SerializedName("mEvent")
        private String mEvent;

        public Logfile(String mEvent) {
            this.mEvent = mEvent;
        }

        public String getEvent() {
            return mEvent;
        }

        public String getTime() {
            return mTime;
        }
    }
}
