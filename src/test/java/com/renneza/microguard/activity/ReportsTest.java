/*
 * Exercises the daily report screens: the list of reports with selection and deletion, one day's
 * report, and the full log for a day. Reports are Statistics records kept in TinyDB under
 * savekey_statistics_new, so deletions are checked against that stored list. The action mode and
 * selected positions of ActivityReportAll are private, and the tests read them through
 * ReflectionHelpers. holdAndRelease sends real down and up touch events with a long-press wait
 * between them, to cover the touch path rather than performLongClick.
 */
package com.renneza.microguard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.microguard.R;
import com.renneza.microguard.TinyDB;
import com.renneza.microguard.utility.Logfile;
import com.renneza.microguard.utility.Statistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Daily reports: the list with deletion, one day's report and one day's log. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Wall-clock time the given number of whole days back.
     */
    private static Date daysAgo(int days) {
        return new Date(System.currentTimeMillis() - days * DateUtils.DAY_IN_MILLIS);
    }

    private static int rows(android.app.Activity activity, int id) {
        return ((RecyclerView) activity.findViewById(id)).getAdapter().getItemCount();
    }

    @Test
    public void longPressSelectsAndDeleteRemovesTheReportsFromStorage() {
        // Days 4 down to 1 are added, and the log write stores a record for today. Storage holds
        // five records, but the list shows only the four past days, with 1 day ago at position 0
        // and 4 days ago at position 3.
        for (int day = 4; day >= 1; day--) Statistics.add(context, new Statistics.Statistic(daysAgo(day)));
        Logfile.write(context, "today");
        ActivityReportAll all = Robolectric.buildActivity(ActivityReportAll.class).setup().get();
        RecyclerView list = all.findViewById(R.id.mRecyclerView);
        assertEquals(4, list.getAdapter().getItemCount());

        // select the reports of 2 and 4 days ago, then delete them
        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        // The action mode is a private field, fetched by reflection to run its delete item.
        ActionMode mode = ReflectionHelpers.getField(all, "mActionMode");
        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        // Deletion waits for the confirmation dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.mButtonPos).performClick();

        List<String> stored = new ArrayList<>();
        for (Object statistic : new TinyDB(context).getListObject("savekey_statistics_new", Statistics.Statistic.class))
            stored.add(((Statistics.Statistic) statistic).date);
        // Storage keeps today, 1 day ago and 3 days ago in that order, and the list drops to the
        // two remaining past days.
        assertEquals(Arrays.asList(new Statistics.Statistic(new Date()).date, new Statistics.Statistic(daysAgo(1)).date,
                new Statistics.Statistic(daysAgo(3)).date), stored);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /** A press held on a row, as a finger does it: down, the long-press time, up. */
    private static void holdAndRelease(View row) {
        long down = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Idling for twice the long-press timeout lets the view's pending long press fire while
        // the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getLongPressTimeout() * 2L, TimeUnit.MILLISECONDS);
        // The up event reuses the same down time, so it ends the same gesture.
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void heldRowsStaySelectedWhenReleased() {
        for (int day = 3; day >= 1; day--) Statistics.add(context, new Statistics.Statistic(daysAgo(day)));
        ActivityReportAll all = Robolectric.buildActivity(ActivityReportAll.class).setup().get();
        RecyclerView list = all.findViewById(R.id.mRecyclerView);
        // the first hold starts the selection, a hold in the selection adds its row
        holdAndRelease(list.findViewHolderForAdapterPosition(0).itemView);
        holdAndRelease(list.findViewHolderForAdapterPosition(2).itemView);
        // selectedItems holds adapter positions; neither release may clear or toggle the rows just
        // selected.
        assertEquals(Arrays.asList(0, 2), ReflectionHelpers.getField(all, "selectedItems"));
    }

    @Test
    public void reportShowsOneDayAndItsLogfileAllEvents() {
        // DateUtils.isToday reads Robolectric's clock: set it to the real one the dates use
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Statistics.Statistic day = new Statistics.Statistic(daysAgo(1));
        // Notes twice and whatsapp once give a count of 3 but two app rows.
        day.blockedApps.addAll(Arrays.asList("com.example.notes", "com.example.notes", "com.whatsapp"));
        day.newDetectedApps.add("com.example.notes");
        // Twelve log entries: the report shows 10 and the full log shows all 12.
        for (int i = 0; i < 12; i++) day.logfile.add(new Statistics.Logfile("event " + i));
        Statistics.add(context, day);

        Intent intent = new Intent(context, ActivityReportDisplay.class).putExtra(ActivityReportDisplay.EXTRA_REPORT_DATE, day.date);
        ActivityReportDisplay report = Robolectric.buildActivity(ActivityReportDisplay.class, intent).setup().get();
        // The title reads "yesterday" only because the clock was aligned above.
        assertEquals(report.getString(R.string.yesterday), ((Toolbar) report.findViewById(R.id.mToolbar)).getTitle().toString());
        assertEquals("3", ((TextView) report.findViewById(R.id.blockedToday)).getText().toString());
        assertEquals(2, rows(report, R.id.appsRecyclerView));
        assertEquals(1, rows(report, R.id.appsNewRecyclerView));
        assertEquals(10, rows(report, R.id.eventsRecyclerView));

        report.findViewById(R.id.eventsAll).performClick();
        ActivityLogfile log = Robolectric.buildActivity(ActivityLogfile.class, shadowOf(report).getNextStartedActivity()).setup().get();
        assertEquals(12, rows(log, R.id.mRecyclerView));
        // without a day neither screen has anything to show: they close
        assertTrue(Robolectric.buildActivity(ActivityLogfile.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(ActivityReportDisplay.class).setup().get().isFinishing());
    }
}
