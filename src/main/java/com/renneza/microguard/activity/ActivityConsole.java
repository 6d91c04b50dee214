/*
 * Shows the protection dashboard: total and today's block counts, a 31-point line chart of daily
 * block amounts, the first five reports, today's blocked apps as an icon grid and up to ten of
 * today's log events. onCreate looks up views, click targets and the chart once through
 * setupOnCreate. onResume reloads today's statistic into mToday and, only when hasPro is set,
 * refills the three lists through the update methods. The nested adapters turn statistics records
 * into rows, and ActivityLogfile reuses LogfileAdapter to list a whole day's events. Without pro,
 * both counters read 0 and the report and app sections show a pro-only text.
 */
package com.renneza.microguard.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.R;
import com.renneza.microguard.activity.settings.Settings;
import com.renneza.microguard.utility.GraphDesign;
import com.renneza.microguard.utility.Statistics;
import com.renneza.microguard.utility.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ActivityConsole extends CheckActivity {

    /**
     * Returns the activity itself. Inside an anonymous listener a plain this would be the
     * listener, so the pro check in setupOnCreate calls this method instead.
     */
    private Context getContext() {
        return this;
    }

    //TextView & Co.
    private TextView blockedTotal, blockedToday;

    /**
     * Today's statistic, reloaded on every onResume. The update methods and the events "all" click
     * read it, and it stays null until the first resume.
     */
    private Statistics.Statistic mToday;

    private RecyclerView appsRecyclerView;
    /**
     * Message shown in place of the apps grid when the grid is hidden, either as the pro-only
     * notice or for a day with no blocked apps.
     */
    private TextView appsText;

    private RecyclerView eventsRecyclerView;
    private TextView eventsText;

    private RecyclerView reportsRecyclerView;
    private TextView reportsText;

    //Setups

    private void setupBlockedApps() {
        appsText = findViewById(R.id.appsText);
        appsRecyclerView = findViewById(R.id.appsRecyclerView);
        // Five icons per row. The grid does not scroll on its own, and the adapter swaps made on
        // each resume are not animated.
        appsRecyclerView.setLayoutManager(new GridLayoutManager(this, 5));
        appsRecyclerView.setNestedScrollingEnabled(false);
        appsRecyclerView.setItemAnimator(null);
        appsRecyclerView.setFocusable(false);
        // Without pro the grid is hidden here for the life of the screen, because
        // updateBlockedApps runs only when hasPro is set.
        if (!hasPro) {
            appsText.setVisibility(View.VISIBLE);
            appsText.setText(getString(R.string.only_pro));
            appsRecyclerView.setVisibility(View.GONE);
        }

        TextView appsAllText = findViewById(R.id.appsAllText);
        // The whitelist title string is flattened to one line for this link by replacing line
        // breaks with spaces.
        appsAllText.setText(getString(R.string.sidebar_menu_title_whitelist).replace("\n", " "));
        findViewById(R.id.appsAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ActivityConsole.this, ActivityWhitelist.class));
            }
        });
    }

    private void setupEvents() {
        eventsText = findViewById(R.id.eventsText);
        eventsRecyclerView = findViewById(R.id.eventsRecyclerView);
        eventsRecyclerView.setFocusable(false);
        eventsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        eventsRecyclerView.setNestedScrollingEnabled(true);
        eventsRecyclerView.setItemAnimator(null);
        eventsRecyclerView.setNestedScrollingEnabled(false);


        // Opens the full log for the day held in mToday, passing its date string under
        // report_date. ActivityLogfile parses that string back with the yyyyMMdd pattern.
        findViewById(R.id.eventsAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityConsole.this, ActivityLogfile.class);
                intent.putExtra("report_date", mToday.date);
                startActivity(intent);
            }
        });
    }

    private void setupGraph() {
        TextView proGraph = findViewById(R.id.proGraph);
        // The teaser over the chart is shown only without pro, and its click opens ActivityInApp
        // only in that case.
        proGraph.setVisibility(hasPro ? View.GONE : View.VISIBLE);

        proGraph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasPro) {
                    startActivity(true, new Intent(ActivityConsole.this, ActivityInApp.class));
                }
            }
        });

        //Setup graph view
        LinearLayout layout = findViewById(R.id.mGraph);
        XYSeries series = new XYSeries("");
        XYMultipleSeriesDataset mMultipleSeries = new XYMultipleSeriesDataset();

        // Plots 31 points with x running from 30 down to 0. The list index is 30 minus x, so
        // statistics index 0 lands at x = 30 and index 30 lands at x = 0.
        int days = 30;
        List<Statistics.Statistic> statistics = Statistics.getAllStatistics(this);
        for (int i = days; i >= 0; i--) {
            // When fewer than 31 statistics exist, get throws for the missing indices and those
            // days plot as 0. For example, with 12 statistics x = 30..19 carry real counts and x =
            // 18..0 are zero. Without pro every point is 0.
            try {
                series.add(i, hasPro ? statistics.get(Math.abs(i - days)).getBlockAmount() : 0);
            } catch (IndexOutOfBoundsException ignored) {
                series.add(i, 0);
            }
        }
        mMultipleSeries.addSeries(series);

        XYMultipleSeriesRenderer renderer = GraphDesign.Console(this);
        // Leaves 10% headroom above the highest point, so a peak of 20 blocks gives a y maximum of
        // 22.
        renderer.setYAxisMax(series.getMaxY() * 1.1);

        GraphicalView chartView = ChartFactory.getLineChartView(this, mMultipleSeries, renderer);
        layout.addView(chartView);
    }

    private void setupOnCreate() {
        // The password and pro checks run here only for a launch flagged as coming from a
        // notification while the main screen is not visible.
        if (getIntent().getBooleanExtra("notification", false) && !getApp().mainIsVisible) {
            // When askPassword returns true, the method returns before any view is looked up or
            // set up.
            if (askPassword(ACTIVITY_ID_PROTECTIONCONSOLE)) {
                return;
            }
            checkProfessional(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback re-reads the pro flag into hasPro.
                    hasPro = CheckActivity.hasPro(getContext());
                }
            });
        }
        // These lookups must be done before onResume, which writes to blockedTotal, blockedToday
        // and the list views found by the setup calls.
        blockedTotal = findViewById(R.id.mBlockedTotal);
        blockedToday = findViewById(R.id.blockedToday);
        setupGraph();
        setupReports();
        setupBlockedApps();
        setupEvents();
    }

    private void setupReports() {
        reportsText = findViewById(R.id.reportsText);
        reportsRecyclerView = findViewById(R.id.reportsRecyclerView);
        reportsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        reportsRecyclerView.setNestedScrollingEnabled(false);
        reportsRecyclerView.setItemAnimator(null);
        reportsRecyclerView.setFocusable(false);
        // Without pro the whole reports section, including its progress view and "all" link, is
        // hidden. updateReports would re-show the link, but it runs only with pro.
        if (!hasPro) {
            reportsText.setVisibility(View.VISIBLE);
            reportsText.setText(getString(R.string.only_pro));
            reportsRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.reportsAll).setVisibility(View.GONE);
            findViewById(R.id.reportsProgress).setVisibility(View.GONE);
        }

        findViewById(R.id.reportsAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ActivityConsole.this, ActivityReportAll.class));
            }
        });
    }


    //Update Layouts

    private void updateBlockedApps() {
        // The LinkedHashSet drops repeated package names and keeps first-seen order, so [a, b, a]
        // becomes [a, b] and each app gets one icon.
        List<String> apps = new ArrayList<>(new LinkedHashSet<>(mToday.blockedApps));
        // Views are re-shown explicitly because an earlier resume may have hidden them.
        if (mToday == null || apps.size() <= 0) {
            appsText.setVisibility(View.VISIBLE);
            appsText.setText(getString(R.string.no_blocked_apps));
            appsRecyclerView.setVisibility(View.GONE);
        } else {
            appsText.setVisibility(View.GONE);
            appsRecyclerView.setAdapter(new BlockedAdapter(this, new ArrayList<>(apps)));
            appsRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void updateEvents() {
        // A day with no events also hides the "all" link that opens ActivityLogfile.
        if (mToday == null || mToday.logfile.size() <= 0) {
            eventsText.setVisibility(View.VISIBLE);
            eventsText.setText(getString(R.string.no_logfile));
            eventsRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.eventsAll).setVisibility(View.GONE);
        } else {
            eventsText.setVisibility(View.GONE);
            // The true flag caps the list at ten rows; ActivityLogfile shows the full day.
            eventsRecyclerView.setAdapter(new LogfileAdapter(this, mToday.logfile, true));
            eventsRecyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.eventsAll).setVisibility(View.VISIBLE);
        }
    }

    private void updateReports() {
        List<Statistics.Statistic> statistics = Statistics.getAllStatistics(this);
        int length = statistics.size();
        if (length > 0) {
            // Caps the list at five entries, so 3 statistics show 3 and 8 show the first 5.
            // subList returns a view over the loaded list.
            length = length > 4 ? 5 : length;
            ReportAdapter adapter = new ReportAdapter(this, statistics.subList(0, length));
            adapter.setListener(new ReportAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Statistics.Statistic statistic, int pos) {
                    Intent intent = new Intent(ActivityConsole.this, ActivityReportDisplay.class);
                    intent.putExtra("report_date", statistic.date);
                    startActivity(intent);
                }
            });

            reportsText.setVisibility(View.GONE);
            reportsRecyclerView.setAdapter(adapter);
            reportsRecyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.reportsAll).setVisibility(View.VISIBLE);
        } else {
            reportsText.setVisibility(View.VISIBLE);
            reportsText.setText(getString(R.string.no_reports));
            reportsRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.reportsAll).setVisibility(View.GONE);
        }
    }


    //After create Activity

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_console);
        applyInsetsWithInitialPadding(findViewById(android.R.id.content));
        Utility.ToolbarUtility.setup(this, getString(R.string.sidebar_menu_title_protectionconsole));
        setupOnCreate();

        TextView title = findViewById(R.id.title);
        // The toolbar gets the title string unchanged, while the in-page heading gets it flattened
        // to one line.
        title.setText(getString(R.string.sidebar_menu_title_protectionconsole).replace("\n", " "));
    }

    //After selecting menu option

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:// Respond to the action bar's Up/Home button
                // When nothing lies below this activity in the task, Up starts StartActivity
                // before finishing, so the user lands there instead of leaving the task.
                if (isTaskRoot())
                    startActivity(true, new Intent(this, StartActivity.class));
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so the counts and lists pick up blocks recorded while the
        // screen was in the background.
        mToday = Statistics.get(this, new Date());
        // The overall count comes from the stored detected_overall value and defaults to 0 when
        // unset. Without pro both counters show 0.
        blockedTotal.setText(hasPro ? String.valueOf(tinyDB.getInt("detected_overall", 0)) : "0");
        blockedToday.setText(hasPro ? String.valueOf(mToday.getBlockAmount()) : "0");
        if (hasPro) {
            updateReports();
            updateBlockedApps();
            updateEvents();
        }

        LinearLayout deepDetectiveMissing = findViewById(R.id.missing_dd_permission);
        // The banner shows while the standard deep detective setting is off, and a click on it
        // opens ActivityDeepDetective.
        deepDetectiveMissing.setVisibility(Settings.isDeepDetectiveStdEnabled(this) ? View.GONE : View.VISIBLE);
        deepDetectiveMissing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(true, new Intent(ActivityConsole.this, ActivityDeepDetective.class));
            }
        });
    }

    /**
     * Lists daily statistics by title only and forwards each click, with the tapped record, to an
     * optional listener.
     */
    public static class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ViewHolder> {

        private Context context;

        private LayoutInflater mInflater;
        private List<Statistics.Statistic> mItem;

        private ReportAdapter(Context context, List<Statistics.Statistic> mItem) {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
            this.mItem = mItem;
        }

        @Override
        public int getItemCount() {
            return mItem.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            final Statistics.Statistic statistic = mItem.get(position);

            // The end area is never shown in this list. The last row hides its divider but keeps
            // the divider's space, because it uses INVISIBLE rather than GONE.
            holder.end.setVisibility(View.GONE);
            holder.divider.setVisibility(position == getItemCount() - 1 ? View.INVISIBLE : View.VISIBLE);

            String time = statistic.date;
            // Dates are stored as yyyyMMdd. A day whose start plus one day falls on today is
            // labelled yesterday, and any other day uses the simple date format.
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            try {
                Date date = inputDateFormat.parse(time);

                if (DateUtils.isToday(date.getTime())) {
                    holder.mTitle.setText(context.getString(R.string.today));
                } else if (DateUtils.isToday(date.getTime() + DateUtils.DAY_IN_MILLIS)) {
                    holder.mTitle.setText(context.getString(R.string.yesterday));
                } else holder.mTitle.setText(Utility.DateUtility.dateToStringSimple(context, date.getTime()));
            } catch (Exception e) {
                holder.mTitle.setText(time);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (hasListener()) {
                        // The position is read at click time, because the position passed at bind
                        // time can be stale after the list changes.
                        onItemClickListener.onItemClick(statistic, holder.getAdapterPosition());
                    }
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new ViewHolder(mInflater.inflate(R.layout.adapter_console_report, viewGroup, false));
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public TextView mTitle;
            public CheckBox checkBox;

            public View divider;
            public RelativeLayout end;

            public ViewHolder(View itemView) {
                super(itemView);
                mTitle = itemView.findViewById(R.id.title);
                checkBox = itemView.findViewById(R.id.mCheckBox);
                divider = itemView.findViewById(R.id.divider);
                end = itemView.findViewById(R.id.end);
            }
        }

        /**
         * Null until setListener is called; until then clicks are ignored.
         */
        private OnItemClickListener onItemClickListener;

        void setListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }

        private boolean hasListener() {
            return onItemClickListener != null;
        }

        public interface OnItemClickListener {
            void onItemClick(Statistics.Statistic statistic, int pos);
        }
    }

    /**
     * Shows one icon per package name. A click opens ActivityAppDisplay for that package when pro
     * is active.
     */
    public static class BlockedAdapter extends RecyclerView.Adapter<BlockedAdapter.ViewHolder> {

        private Context context;

        private LayoutInflater mInflater;
        private ArrayList<String> mItem;
        private PackageManager packageManager;

        public BlockedAdapter(Context context, ArrayList<String> mItem) {
            this.context = context;
            this.packageManager = context.getPackageManager();
            this.mInflater = LayoutInflater.from(context);
            this.mItem = mItem;
        }

        @Override
        public int getItemCount() {
            return mItem.size();
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int i) {
            try {
                // A package that is not installed makes getApplicationInfo throw
                // NameNotFoundException, so the row falls back to the system default icon.
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mItem.get(i), 0);
                holder.mIcon.setImageDrawable(packageManager.getApplicationIcon(applicationInfo));
            } catch (Exception e) {
                holder.mIcon.setImageResource(android.R.drawable.sym_def_app_icon);
            }

            // Pro status is checked on every bind. Without pro the icon loses its background and
            // clicks do nothing.
            boolean hasPro = CheckActivity.hasPro(this.context);
            if (!hasPro) {
                holder.mIcon.setBackgroundResource(0);
            }

            holder.mIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (hasPro) {
                        Intent intent = new Intent(context, ActivityAppDisplay.class);
                        // Reads the package by the holder's current position rather than by the
                        // bound index i.
                        intent.putExtra("package", mItem.get(holder.getAdapterPosition()));
                        context.startActivity(intent);
                    }
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new ViewHolder(mInflater.inflate(R.layout.adapter_console_blocked, viewGroup, false));
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView mIcon;

            private ViewHolder(View itemView) {
                super(itemView);
                mIcon = itemView.findViewById(R.id.mIcon);
            }
        }
    }

    public static class LogfileAdapter extends RecyclerView.Adapter<LogfileAdapter.ViewHolder> {

        private Context context;

        private LayoutInflater mInflater;
        private ArrayList<Statistics.Logfile> mItem;
        /**
         * When true, getItemCount caps the list at ten rows, so 25 events show 10 and 4 events
         * show 4. When false every entry is shown.
         */
        private boolean max;

        public LogfileAdapter(Context context, ArrayList<Statistics.Logfile> mItem, boolean max) {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
            this.mItem = mItem;
            this.max = max;
        }

        @Override
        public int getItemCount() {
            if (!max || mItem.size() < 10)
                return mItem.size();
            else return 10;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            Statistics.Logfile logfile = mItem.get(position);

            String timeRaw = logfile.getTime();
            // Raw times are yyyyMMddHHmmss. They are shown in 12-hour form with US AM/PM markers,
            // or in 24-hour form when the device uses it, so a stamp ending 143005 gives 02:30:05
            // PM or 14:30:05.
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyyMMddHHmmss",
                    Locale.getDefault());
            SimpleDateFormat localDateFormat = new SimpleDateFormat("hh:mm:ss a",
                    Locale.US);
            if (DateFormat.is24HourFormat(mInflater.getContext())) {
                localDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            }

            // Rows get 15 dp side padding, and only the first row gets 10 dp top padding. The
            // padding is set on every bind because holders are recycled between positions.
            holder.itemView.setPadding(Utility.dpToInt(context, 15), position == 0 ? Utility.dpToInt(context, 10) : 0, Utility.dpToInt(context, 15), 0);
            try {
                holder.mTime.setText(localDateFormat.format(inputDateFormat.parse(timeRaw)).toString());
            } catch (ParseException ignored) {
                holder.mTime.setText(timeRaw);
            }

            holder.mEvent.setText(logfile.getEvent());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new ViewHolder(mInflater.inflate(R.layout.adapter_console_events, viewGroup, false));
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public TextView mTime, mEvent;

            public ViewHolder(View itemView) {
                super(itemView);
                mTime = itemView.findViewById(R.id.mTime);
                mEvent = itemView.findViewById(R.id.mEvent);
            }
        }
    }

    /**
     * Handles time stamps the same way as LogfileAdapter, but for notification records. It caps
     * the list at seven rows when max is true and hides the last row's divider.
     */
    public static class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

        private LayoutInflater mInflater;
        private ArrayList<Statistics.Notification> mItem;
        private boolean max;

        public NotificationAdapter(Context context, ArrayList<Statistics.Notification> mItem, boolean max) {
            this.mInflater = LayoutInflater.from(context);
            this.mItem = mItem;
            this.max = max;
        }

        @Override
        public int getItemCount() {
            if (!max || mItem.size() < 7)
                return mItem.size();
            else return 7;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Statistics.Notification notification = mItem.get(position);

            String timeRaw = notification.getTimeStamp();
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyyMMddHHmmss",
                    Locale.getDefault());
            SimpleDateFormat localDateFormat = new SimpleDateFormat("hh:mm:ss a",
                    Locale.US);
            if (DateFormat.is24HourFormat(mInflater.getContext())) {
                localDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            }
            try {
                holder.mTime.setText(localDateFormat.format(inputDateFormat.parse(timeRaw)).toString());
            } catch (ParseException ignored) {
                holder.mTime.setText(timeRaw);
            }

            holder.mTitle.setText(notification.getTitle());
            holder.mContent.setText(notification.getContentText());
            // The divider test uses the capped count, so with max set the seventh row is treated
            // as the last one.
            holder.divider.setVisibility(position == getItemCount() - 1 ? View.INVISIBLE : View.VISIBLE);
        }

        @Override
        public NotificationAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new ViewHolder(mInflater.inflate(R.layout.adapter_console_notification, viewGroup, false));
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView mTime, mTitle, mContent;
            private View divider;

            private ViewHolder(View itemView) {
                super(itemView);
                mTime = itemView.findViewById(R.id.mTime);
                mTitle = itemView.findViewById(R.id.mTitle);
                mContent = itemView.findViewById(R.id.mContent);
                divider = itemView.findViewById(R.id.divider);
            }
        }
    }

}
