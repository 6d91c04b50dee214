package com.renneza.microguard.modules.appchecker.detectors;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

/**
 * Finds the foreground app from the usage events, which needs usage access (Lollipop and later).
 * The last app moved to the foreground is kept, so a quiet interval still answers it.
 */
public class LollipopDetector implements Detector {

    private final UsageStatsManager usageStatsManager;
    private String foregroundApp = null;
    private long lastQuery = 0;

    public LollipopDetector(Context context) {
        usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
    }

    /**
     * Null without usage access or before any app came to the foreground.
     */
    @Override
    public String getForegroundApp() {
        try {
            long now = System.currentTimeMillis();
            // The first query looks back an hour, later ones from the previous query on, with a
            // margin for events that are stored late.
            UsageEvents events = usageStatsManager.queryEvents(lastQuery == 0 ? now - 3600000 : lastQuery - 10000, now);
            lastQuery = now;
            UsageEvents.Event event = new UsageEvents.Event();
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
                    foregroundApp = event.getPackageName();
            }
        } catch (Exception e) {
            // Ignore
        }
        return foregroundApp;
    }
}
