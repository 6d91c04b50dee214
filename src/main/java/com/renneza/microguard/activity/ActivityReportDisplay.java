/*
 * Shows one day's statistic: its block count, the distinct blocked apps, the distinct newly
 * detected apps and the event log. The day arrives as a yyyyMMdd string extra. loadReport parses
 * it, loads the statistic from Statistics into mReport and titles the toolbar, then setupOnCreate
 * fills the sections in turn. A failure during loading or filling, including a missing or
 * unparsable date, shows a toast and closes the screen. The app and log lists reuse
 * ActivityConsole's adapters.
 */
package com.renneza.microguard.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.R;
import com.renneza.microguard.utility.Statistics;
import com.renneza.microguard.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

public class ActivityReportDisplay extends CheckActivity {

    public static final String EXTRA_REPORT_DATE = "report_date";

    private Statistics.Statistic mReport;

    /**
     * Gives the click lambda in setupEvents the activity as its Context.
     */
    private Context getContext() {
        return this;
    }

    private void loadReport() {
        try {
            final String reportDate = getIntent().getStringExtra(EXTRA_REPORT_DATE);
            // An empty string is treated the same as a missing extra.
            if (reportDate == null || reportDate.isEmpty())
                throw new NullPointerException("missing information");

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            mReport = Statistics.get(this, simpleDateFormat.parse(reportDate));

            // The date is parsed again for the title. The same test as the report list, shifting
            // by one day, chooses Today or Yesterday; any other day shows the formatted date.
            Date time = simpleDateFormat.parse(reportDate);
            //noinspection ConstantConditions
            if (DateUtils.isToday(time.getTime())) {
                Utility.ToolbarUtility.setup(this, getString(R.string.today));
            } else if (DateUtils.isToday((time.getTime() + DateUtils.DAY_IN_MILLIS))) {
                Utility.ToolbarUtility.setup(this, getString(R.string.yesterday));
            } else {
                Utility.ToolbarUtility.setup(this, Utility.DateUtility.dateToStringSimple(this, time.getTime()));
            }
            // Runs only after mReport is set and the toolbar is titled, because the setup methods
            // read mReport directly.
            setupOnCreate();
        } catch (Exception e) {
            com.renneza.module.myps.utils.Utility.ToastUtility.show(this, getString(R.string.error_occurred));
            finish();
        }
    }

    private void setupBlockedApps() {
        TextView text = findViewById(R.id.appsText);
        RecyclerView recyclerView = findViewById(R.id.appsRecyclerView);

        // Copying through a HashSet drops repeated entries, so each app appears once, though in no
        // fixed order.
        ArrayList<String> apps = new ArrayList<>(new HashSet<>(mReport.blockedApps));
        if (mReport != null && apps.size() > 0) {
            text.setVisibility(View.GONE);
            // Uses a five-column grid. Nested scrolling is off so the list moves with the
            // surrounding page instead of scrolling on its own.
            recyclerView.setLayoutManager(new GridLayoutManager(this, 5));
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(new ActivityConsole.BlockedAdapter(this, apps));
            recyclerView.setPadding(0, 0, 0, Utility.dpToInt(this, 10.0));
        } else {
            recyclerView.setVisibility(View.GONE);
            text.setText(getString(R.string.no_blocked_apps_protocolled));
        }
        // The link to all blocked apps is hidden in both branches.
        findViewById(R.id.appsAll).setVisibility(View.GONE);
    }

    private void setupEvents() {
        TextView eventsText = findViewById(R.id.eventsText);
        RecyclerView eventsRecyclerView = findViewById(R.id.eventsRecyclerView);
        if (mReport != null && mReport.logfile.size() > 0) {
            eventsText.setVisibility(View.GONE);
            eventsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            eventsRecyclerView.setNestedScrollingEnabled(false);
            eventsRecyclerView.setItemAnimator(null);
            eventsRecyclerView.setAdapter(new ActivityConsole.LogfileAdapter(this, mReport.logfile, true));
        } else {
            eventsText.setText(getString(R.string.no_logfile_protocolled));
            eventsRecyclerView.setVisibility(View.GONE);
            // With no events, the link to the full log is hidden along with the list.
            findViewById(R.id.eventsAll).setVisibility(View.GONE);
        }

        // Opens ActivityLogfile with the same report_date key that this screen reads.
        findViewById(R.id.eventsAll).setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), ActivityLogfile.class);
            intent.putExtra("report_date", mReport.date);
            startActivity(intent);
        });
    }

    private void setupNewDetectedApps() {
        TextView text = findViewById(R.id.appsNewText);
        RecyclerView recyclerView = findViewById(R.id.appsNewRecyclerView);

        // Duplicates are dropped through a HashSet here as well, and the same grid adapter shows
        // these apps.
        ArrayList<String> apps = new ArrayList<>(new HashSet<>(mReport.newDetectedApps));
        if (mReport != null && apps.size() > 0) {
            text.setVisibility(View.GONE);
            recyclerView.setLayoutManager(new GridLayoutManager(this, 5));
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(new ActivityConsole.BlockedAdapter(this, apps));
            recyclerView.setPadding(0, 0, 0, Utility.dpToInt(this, 10.0));
        } else {
            recyclerView.setVisibility(View.GONE);
            text.setText(getString(R.string.no_new_deteced_apps_protocolled));
        }
    }

    private void setupOnCreate() {
        TextView blockedTodayTextView = findViewById(R.id.blockedToday);
        // The count is shown as a plain number.
        blockedTodayTextView.setText(String.valueOf(mReport.getBlockAmount()));

        setupBlockedApps();
        setupNewDetectedApps();
        setupEvents();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_display);
        applyInsetsWithInitialPadding(findViewById(android.R.id.content));
        loadReport();
    }
}
