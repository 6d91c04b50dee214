/*
 * Records a text event in the current day's statistics log. It loads today's Statistic, prepends
 * the entry so the newest comes first, and persists it through Statistics.update. A true
 * statistics flag skips recording.
 */
package com.renneza.microguard.utility;

import android.content.Context;

import java.util.Date;

public class Logfile {

    public static void write(Context mContext, String string) {
        write(mContext, false, string);
    }

    public static void write(Context mContext, boolean statistics, String string) {
        if (statistics) return;

        Statistics.Statistic statistic = Statistics.get(mContext, new Date());
        statistic.logfile.add(0, new Statistics.Logfile(string));
        Statistics.update(mContext, statistic);
    }

}
