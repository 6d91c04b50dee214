/*
 * Builds the protection console over stored statistics and log entries. It checks what a paid user
 * sees, how the lists follow changes made while the screen is paused, and the locked state an
 * unpaid user gets. The setup stores seven past days with one blocked entry each, then today's
 * record with three blocked entries over two packages. It also writes twelve log lines and an
 * overall count of 42, and the expected numbers in the tests come from those values. PRO is the
 * static CheckActivity.__hasPro flag, which each paid test sets and the @After method clears.
 */
package com.renneza.microguard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.R;
import com.renneza.microguard.TinyDB;
import com.renneza.microguard.utility.Logfile;
import com.renneza.microguard.utility.Statistics;

import org.achartengine.GraphicalView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Date;

/** The protection console over statistics and events written by Statistics and Logfile. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void sevenDaysAndToday() {
        // Statistics.add puts each day in front, so the newest past day ends up first
        for (int day = 7; day >= 1; day--) {
            // Each past day is its own record, dated that many whole days back, with notes blocked
            // once.
            Statistics.Statistic statistic = new Statistics.Statistic(new Date(System.currentTimeMillis() - day * DateUtils.DAY_IN_MILLIS));
            statistic.blockedApps.add("com.example.notes");
            Statistics.add(context, statistic);
        }
        Statistics.Statistic today = Statistics.get(context, new Date());
        // Three entries over two packages: the today count becomes 3, while the app list groups
        // them by package.
        today.blockedApps.addAll(Arrays.asList("com.example.notes", "com.whatsapp", "com.example.notes"));
        Statistics.update(context, today);
        for (int i = 0; i < 12; i++) Logfile.write(context, "event " + i);
        // detected_overall is the total the console shows as mBlockedTotal.
        new TinyDB(context).putInt("detected_overall", 42);
    }

    @After
    public void unpaid() {
        // The flag is static and would otherwise stay paid for the next test in the process.
        CheckActivity.__hasPro = 0;
    }

    private static String text(ActivityConsole console, int id) {
        return ((TextView) console.findViewById(id)).getText().toString();
    }

    private static int rows(ActivityConsole console, int id) {
        return ((RecyclerView) console.findViewById(id)).getAdapter().getItemCount();
    }

    @Test
    public void paidConsoleShowsCountsGraphReportsBlockedAppsAndEvents() {
        CheckActivity.__hasPro = 1;
        ActivityConsole console = Robolectric.buildActivity(ActivityConsole.class).setup().get();

        assertEquals("3", text(console, R.id.blockedToday));
        assertEquals("42", text(console, R.id.mBlockedTotal));
        // When paid, the locked overlay over the graph is hidden and a GraphicalView chart sits in
        // the graph container.
        assertEquals(View.GONE, console.findViewById(R.id.proGraph).getVisibility());
        assertTrue(((ViewGroup) console.findViewById(R.id.mGraph)).getChildAt(0) instanceof GraphicalView);
        // 7 reports stored, the last 5 shown; notes blocked twice shows one icon; 12 events, 10 shown
        assertEquals(5, rows(console, R.id.reportsRecyclerView));
        assertEquals(2, rows(console, R.id.appsRecyclerView));
        assertEquals(10, rows(console, R.id.eventsRecyclerView));

        RecyclerView reports = console.findViewById(R.id.reportsRecyclerView);
        // Row 0 maps to the first stored record, and its date travels to the report screen as
        // report_date.
        reports.findViewHolderForAdapterPosition(0).itemView.performClick();
        android.content.Intent report = shadowOf(console).getNextStartedActivity();
        assertEquals(ActivityReportDisplay.class.getName(), report.getComponent().getClassName());
        assertEquals(Statistics.getAllStatistics(context).get(0).date, report.getStringExtra("report_date"));
    }

    /** Today's blocked apps and events follow each resume: lists appear once there is something, and go again. */
    @Test
    public void paidConsoleShowsBlockedAppsAndEventsThatCameWhileItWasAway() {
        CheckActivity.__hasPro = 1;
        // Replacing today's record with an empty one drops the blocked apps and the twelve events
        // from setUp, so the console opens with neither.
        Statistics.update(context, new Statistics.Statistic(new Date()));
        ActivityController<ActivityConsole> controller = Robolectric.buildActivity(ActivityConsole.class).setup();
        ActivityConsole console = controller.get();
        assertEquals(console.getString(R.string.no_blocked_apps), text(console, R.id.appsText));
        assertEquals(View.GONE, console.findViewById(R.id.eventsAll).getVisibility());

        // The changes are made while the screen is paused, and only the resume should pick them
        // up.
        controller.pause();
        Statistics.Statistic today = Statistics.get(context, new Date());
        today.blockedApps.add("com.whatsapp");
        Statistics.update(context, today);
        Logfile.write(context, "event");
        controller.resume();
        for (int id : new int[]{R.id.appsRecyclerView, R.id.eventsRecyclerView, R.id.eventsAll})
            assertEquals(View.VISIBLE, console.findViewById(id).getVisibility());
        assertEquals(View.GONE, console.findViewById(R.id.appsText).getVisibility());
        // Only the single event written while away is listed, since setUp's twelve went with the
        // replaced record.
        assertEquals(1, rows(console, R.id.eventsRecyclerView));

        controller.pause();
        // Emptying today again must bring the empty-state texts back on the next resume.
        Statistics.update(context, new Statistics.Statistic(new Date()));
        controller.resume();
        assertEquals(View.VISIBLE, console.findViewById(R.id.appsText).getVisibility());
        assertEquals(View.VISIBLE, console.findViewById(R.id.eventsText).getVisibility());
    }

    @Test
    public void unpaidConsoleShowsTheLockedStateAndLeadsToThePurchase() {
        // __hasPro is 0 here, so even with stored data both counts read 0 and the lists show the
        // only_pro text.
        ActivityConsole console = Robolectric.buildActivity(ActivityConsole.class).setup().get();

        assertEquals("0", text(console, R.id.blockedToday));
        assertEquals("0", text(console, R.id.mBlockedTotal));
        assertEquals(console.getString(R.string.only_pro), text(console, R.id.reportsText));
        assertEquals(console.getString(R.string.only_pro), text(console, R.id.appsText));
        assertEquals(View.GONE, console.findViewById(R.id.reportsRecyclerView).getVisibility());
        assertEquals(View.GONE, console.findViewById(R.id.reportsAll).getVisibility());

        // The locked graph overlay leads to the purchase screen.
        console.findViewById(R.id.proGraph).performClick();
        assertEquals(ActivityInApp.class.getName(), shadowOf(console).getNextStartedActivity().getComponent().getClassName());
        // Deep Detective is off: its banner leads to its screen
        console.findViewById(R.id.missing_dd_permission).performClick();
        assertEquals(ActivityDeepDetective.class.getName(), shadowOf(console).getNextStartedActivity().getComponent().getClassName());
    }
}
