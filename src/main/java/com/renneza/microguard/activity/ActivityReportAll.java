/*
 * Lists every stored daily statistic and lets the user open one, or select several and delete
 * them. initOnCreate loads the list from Statistics once and hands that same List object to
 * ReportAdapter, so removals made on allStatistics are what the adapter shows. A tap opens
 * ActivityReportDisplay for that day, and a long-press starts an ActionMode in which taps toggle
 * rows. The selection lives in selectedItems as adapter positions; onBindViewHolder reads it to
 * set checkboxes, and it is cleared whenever the mode ends. Deleting rewrites the stored list and
 * attaches a new adapter.
 */
package com.renneza.microguard.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.microguard.BaseActivity;
import com.renneza.microguard.R;
import com.renneza.microguard.utility.CustomDialog;
import com.renneza.microguard.utility.Statistics;
import com.renneza.microguard.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ActivityReportAll extends BaseActivity {

    private RecyclerView mRecyclerView;
    private ReportAdapter adapter;

    /**
     * Holds adapter positions of the checked rows, not statistics. The positions are only
     * meaningful while the list is unchanged, which is why the delete path ends the mode right
     * after removing items.
     */
    private ArrayList<Integer> selectedItems = new ArrayList<>();
    private List<Statistics.Statistic> allStatistics;

    private void initOnCreate() {
        mRecyclerView = findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setHasFixedSize(true);
        // With no item animator, the notify calls made on every selection change rebind rows in
        // place without animating them.
        mRecyclerView.setItemAnimator(null);

        allStatistics = Statistics.getAllStatistics(this);
        adapter = new ReportAdapter(this, allStatistics);
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);
        applyInsetsWithInitialPadding(findViewById(android.R.id.content));
        Utility.ToolbarUtility.setup(this, getString(R.string.header_reports_all));
        initOnCreate();
    }

    /**
     * Only the statistic's date string is passed on; the display screen loads the statistic itself
     * again from that key.
     */
    public void onItemClick(Statistics.Statistic statistic, int position) {
        Intent intent = new Intent(this, ActivityReportDisplay.class);
        intent.putExtra(ActivityReportDisplay.EXTRA_REPORT_DATE, statistic.date);
        startActivity(intent);
    }

    private ActionMode mActionMode;
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_action_mode, menu);
            // The long-press that starts the mode adds its row before calling startActionMode, so
            // the count shown on entry is normally 1.
            mode.setTitle(selectedItems.size() + " " + getString(R.string.reportsAll_report));
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed, so nothing is
            // refreshed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    // With nothing selected, the delete action shows no dialog but is still
                    // reported as handled.
                    if (!selectedItems.isEmpty())
                        new CustomDialog(ActivityReportAll.this)
                                .setTitle(R.string.dialog_reportsAll_title)
                                .setMessage(String.format(Locale.getDefault(), getString(R.string.dialog_reportsAll_desc), selectedItems.size()))
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                    // Sorting ascending and then removing from the end keeps the
                                    // lower indices valid. Selections [3, 0, 5] become [0, 3, 5],
                                    // and indices 5, 3 and then 0 are removed; removing 0 first
                                    // would shift 3 and 5 onto other rows. intValue() selects
                                    // remove(int) rather than remove(Object).
                                    Collections.sort(selectedItems);
                                    int i = selectedItems.size() - 1;
                                    while (i >= 0) {
                                        allStatistics.remove(selectedItems.get(i).intValue());
                                        i--;
                                    }

                                    // today's statistic is stored in front of the remaining ones
                                    ArrayList<Statistics.Statistic> temp = new ArrayList<>(allStatistics);
                                    temp.add(0, Statistics.get(ActivityReportAll.this, new Date()));
                                    // The whole list stored under savekey_statistics_new is
                                    // replaced. Its first entry is fetched from Statistics for the
                                    // current date and is not taken from the remaining list.
                                    tinyDB.putListObject("savekey_statistics_new", temp);

                                    // A fresh adapter binds every row against the shortened list.
                                    // mode.finish() then leads to onDestroyActionMode, which
                                    // clears the positions that no longer match.
                                    adapter = new ReportAdapter(ActivityReportAll.this, allStatistics);
                                    mRecyclerView.setAdapter(adapter);
                                    mode.finish();
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                    return true;
                case R.id.action_select_all:
                    // Works as a toggle. If every row is already selected (4 of 4) the selection
                    // is emptied; otherwise (2 of 4) it is refilled with positions 0 to 3.
                    if (selectedItems.size() >= adapter.getItemCount()) {
                        selectedItems.clear();
                    } else {
                        selectedItems.clear();
                        for (int i = 0; i < adapter.getItemCount(); i++) {
                            selectedItems.add(i);
                        }
                    }
                    mode.setTitle(selectedItems.size() + " " + getString(R.string.reportsAll_report));
                    // Rebinds every row so each checkbox picks up the new selection state.
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // mActionMode is nulled before the rebind so onBindViewHolder disables the checkboxes
            // again and hides the end view.
            mActionMode = null;
            selectedItems.clear();
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * A non-static inner class, so rows can read selectedItems and mActionMode directly. It reuses
     * the ViewHolder type and row layout of ActivityConsole's report adapter.
     */
    private class ReportAdapter extends RecyclerView.Adapter<ActivityConsole.ReportAdapter.ViewHolder> {

        private LayoutInflater mInflater;
        private List<Statistics.Statistic> mItem;
        private Context context;

        private ReportAdapter(Context context, List<Statistics.Statistic> items) {
            this.mItem = items;
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return mItem.size();
        }

        @Override
        public void onBindViewHolder(@NonNull ActivityConsole.ReportAdapter.ViewHolder holder, final int position) {
            Statistics.Statistic statistic = mItem.get(position);
            holder.checkBox.setChecked(selectedItems.contains(position));
            // The checkbox only responds while the action mode is active, and the end view holding
            // it is shown only then.
            holder.checkBox.setEnabled(mActionMode != null);
            holder.checkBox.setClickable(mActionMode != null);
            holder.end.setVisibility(mActionMode != null ? View.VISIBLE : View.GONE);
            // The last row hides its divider with INVISIBLE, so the row keeps the same height as
            // the others.
            holder.divider.setVisibility(position == getItemCount() - 1 ? View.INVISIBLE : View.VISIBLE);

            String date = statistic.date;
            // The stored date is a yyyyMMdd string, and parsing it gives local midnight of that
            // day. Adding one day and testing isToday detects yesterday, because yesterday's
            // midnight plus 24 hours falls within today. Other dates go to the simple date
            // formatter, and a string that fails to parse is shown as it is.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            try {
                Date time = simpleDateFormat.parse(date);
                //noinspection ConstantConditions
                if (DateUtils.isToday(time.getTime())) {
                    holder.mTitle.setText(context.getString(R.string.today));
                } else if (DateUtils.isToday((time.getTime() + DateUtils.DAY_IN_MILLIS))) {
                    holder.mTitle.setText(context.getString(R.string.yesterday));
                } else {
                    holder.mTitle.setText(Utility.DateUtility.dateToStringSimple(context, time.getTime()));
                }
            } catch (Exception ex) {
                holder.mTitle.setText(date);
            }

            View.OnClickListener listener = v -> {
                if (mActionMode != null) {
                    // The position is read at click time, because the value bound earlier can be
                    // stale after rebinding. Boxing it as an Integer makes the remove below call
                    // remove(Object), which deletes that value rather than the entry at that
                    // index.
                    Integer selection = holder.getAdapterPosition();
                    if (selectedItems.contains(selection)) {
                        selectedItems.remove(selection);
                        holder.checkBox.setChecked(false);
                    } else {
                        selectedItems.add(selection);
                        holder.checkBox.setChecked(true);
                    }
                    mActionMode.setTitle(selectedItems.size() + " " + getString(R.string.reportsAll_report));
                } else {
                    onItemClick(statistic, holder.getAdapterPosition());
                }
            };
            holder.checkBox.setOnClickListener(listener);
            holder.itemView.setOnClickListener(listener);

            // The first long-press selects the pressed row and starts the mode. Later long-presses
            // act like a click and toggle the row. The long-press is consumed, so releasing it
            // fires no click of its own.
            holder.itemView.setOnLongClickListener(v -> {
                if (mActionMode == null) {
                    selectedItems.add(holder.getAdapterPosition());
                    mActionMode = startActionMode(mActionModeCallback);
                    // Rebinds every row so the checkboxes become visible and enabled now that the
                    // mode is active.
                    notifyDataSetChanged();
                } else {
                    holder.itemView.performClick();
                }
                return true;
            });
        }

        @Override
        @NonNull
        public ActivityConsole.ReportAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflated with attachToRoot false because RecyclerView attaches the row itself.
            View view = mInflater.inflate(R.layout.adapter_console_report, viewGroup, false);
            return new ActivityConsole.ReportAdapter.ViewHolder(view);
        }
    }
}
