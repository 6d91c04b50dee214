/*
 * Keeps per-day detection statistics in PreferenceStore under fixed keys: a running today count, a
 * 30-entry list of past daily counts, the last eight blocked packages, a timestamped log for
 * today, and the today and always ignore lists. refresh must run before counting on a given day,
 * because it compares the stored history_day with the current date and rolls today's values over
 * when they differ. Events are stored per day under event_ plus the yyyyMMdd date.
 */
package com.renneza.mglibrary;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Daily statistics of the old generation: counters, the last blocked apps, today's log, the
 * ignore lists and one event per day, all in the shared preferences.
 */
public class BlockHistory {
    /**
     * Number of past daily counts kept in detected_last_days.
     */
    private static final int DAYS = 30;
    /**
     * Number of packages kept in last_blocked_apps.
     */
    private static final int LAST_APPS = 8;

    public static class BlockEvent {
        public String date;
        public ArrayList<String> packages = new ArrayList<>();
    }

    private static String day(Date date) {
        // Locale.US keeps the digits ASCII, so keys built from this string stay the same whatever
        // the device language is.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
    }

    /**
     * First run: today becomes the current statistics day.
     */
    public static void start(Context context) {
        new PreferenceStore(context).putString("history_day", day(new Date()));
    }

    /**
     * On a new day, today's count moves to the per-day list and today's log and ignores reset.
     */
    public static void refresh(Context context) {
        PreferenceStore prefs = new PreferenceStore(context);
        String today = day(new Date());
        // A missing history_day defaults to today, so the first check after install only stores
        // the day and resets nothing.
        if (today.equals(prefs.getString("history_day", today))) {
            prefs.putString("history_day", today);
            return;
        }
        ArrayList<Integer> days = prefs.getIntList("detected_last_days");
        // Only one entry is appended per rollover, holding the last stored today count, however
        // many days have passed since then.
        days.add(prefs.getInt("detected_today", 0));
        while (days.size() > DAYS) days.remove(0);
        prefs.putListInt("detected_last_days", days);
        prefs.putInt("detected_today", 0);
        prefs.removeKey("Logfile_today");
        prefs.removeKey("ignore_today");
        prefs.putString("history_day", today);
    }

    public static void log(Context context, String text) {
        PreferenceStore prefs = new PreferenceStore(context);
        ArrayList<String> log = prefs.getStringList("Logfile_today");
        // The time is formatted with the device locale, unlike the date keys, and prefixed to the
        // text.
        log.add(new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date()) + " " + text);
        prefs.putStringList("Logfile_today", log);
    }

    public static String getLastPackage(Context context) {
        return new PreferenceStore(context).getString("last_package", "");
    }

    public static void setLastPackage(Context context, String packageName) {
        new PreferenceStore(context).putString("last_package", packageName);
    }

    public static void increaseBlockCount(Context context) {
        PreferenceStore prefs = new PreferenceStore(context);
        prefs.putInt("detected_today", prefs.getInt("detected_today", 0) + 1);
        // refresh leaves detected_overall untouched, so it keeps growing across days.
        prefs.putInt("detected_overall", prefs.getInt("detected_overall", 0) + 1);
    }

    public static void countDetection(Context context) {
        increaseBlockCount(context);
    }

    /**
     * The newest app goes last; ProtectionConsole shows the list reversed.
     */
    public static void addToHistory(Context context, String packageName) {
        PreferenceStore prefs = new PreferenceStore(context);
        ArrayList<String> apps = prefs.getStringList("last_blocked_apps");
        // Removing first moves a package that is seen again to the end instead of listing it
        // twice. With eight stored, a ninth pushes out the oldest at index 0.
        apps.remove(packageName);
        apps.add(packageName);
        while (apps.size() > LAST_APPS) apps.remove(0);
        prefs.putStringList("last_blocked_apps", apps);
        log(context, context.getString(R.string.blocked_for) + " " + packageName);
    }

    public static void addDetectedApp(Context context, String packageName) {
        addToHistory(context, packageName);
    }

    public static BlockEvent getEvent(Context context, Date date) {
        BlockEvent event;
        try {
            // Any failure to read or convert the stored event falls back to an empty event. In
            // both cases the date is then set from the requested day.
            event = (BlockEvent) new PreferenceStore(context).getObject("event_" + day(date), BlockEvent.class);
        } catch (Exception e) {
            event = new BlockEvent();
        }
        event.date = day(date);
        return event;
    }

    public static void saveEvent(Context context, BlockEvent event) {
        // Stored under the event's own date, so an event from getEvent is saved back to the same
        // day.
        new PreferenceStore(context).putObject("event_" + event.date, event);
    }

    public static ArrayList<String> getIgnoredToday(Context context) {
        return new PreferenceStore(context).getStringList("ignore_today");
    }

    public static ArrayList<String> getIgnoredAlways(Context context) {
        return new PreferenceStore(context).getStringList("ignore_always");
    }

    public static boolean isIgnoredToday(Context context, String packageName) {
        return getIgnoredToday(context).contains(packageName);
    }

    public static boolean isIgnoredAlways(Context context, String packageName) {
        return getIgnoredAlways(context).contains(packageName);
    }

    public static void addIgnoredToday(Context context, String packageName) {
        change(context, "ignore_today", packageName, true);
    }

    public static void addIgnoredAlways(Context context, String packageName) {
        change(context, "ignore_always", packageName, true);
    }

    public static void removeIgnoredToday(Context context, String packageName) {
        change(context, "ignore_today", packageName, false);
    }

    public static void removeIgnoredAlways(Context context, String packageName) {
        change(context, "ignore_always", packageName, false);
    }

    /**
     * Removing before adding keeps the package at most once per call; with add false, the call
     * only removes. ArrayList.remove drops only the first match.
     */
    private static void change(Context context, String key, String packageName, boolean add) {
        PreferenceStore prefs = new PreferenceStore(context);
        ArrayList<String> list = prefs.getStringList(key);
        list.remove(packageName);
        if (add) list.add(packageName);
        prefs.putStringList(key, list);
    }
}
