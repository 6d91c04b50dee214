/*
 * Lets the user manage the list of ignored apps and pick the maximum number of reports, with both
 * controls locked unless hasPro is set. onCreate wires up the views once. onResume then rebuilds
 * the ignored-apps list each time the screen comes back, so entries changed elsewhere appear.
 * IgnoreAdapter turns each stored package name into a row with the app's icon and label, and a
 * remove button. The remove button deletes the entry from storage through Statistics and from the
 * list in place.
 */
package com.renneza.guardproject.activity.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.microguard.CheckActivity;
import com.renneza.guardproject.R;
import com.renneza.microguard.activity.ActivityInApp;
import com.renneza.microguard.activity.settings.Settings;
import com.renneza.microguard.utility.CustomDialog;
import com.renneza.microguard.utility.Statistics;
import com.renneza.microguard.utility.Utility;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SettingsLogging extends CheckActivity {

    /**
     * Both views are looked up in initApps, which onCreate runs before onResume first reads them.
     */
    private LinearLayout ignoredAppsEmpty;
    private RecyclerView ignoredAppsRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_logging);
        Utility.ToolbarUtility.setup(this, getString(R.string.settings_header_logging));

        initApps();
        initAmountOfReports();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The empty placeholder follows Settings.getIgnoredApps, while the rows themselves are
        // built from the "ignore_always" list.
        List<String> ignored = Settings.getIgnoredApps(this);
        ignoredAppsEmpty.setVisibility(ignored.isEmpty() ? View.VISIBLE : View.GONE);

        ignoredAppsRecyclerView.setAdapter(new IgnoreAdapter(this, tinyDB.getListString("ignore_always")));
    }

    /**
     * Ignored apps
     */
    private void initApps() {
        ignoredAppsEmpty = (LinearLayout) findViewById(R.id.ignoredAppsEmpty);
        ignoredAppsRecyclerView = (RecyclerView) findViewById(R.id.ignoredAppsRecyclerView);
        RelativeLayout ignoredAppsArea = (RelativeLayout) findViewById(R.id.ignoredApps);
        TextView proIgnored = (TextView) findViewById(R.id.mProIgnored);
        ImageView collapser = (ImageView) findViewById(R.id.ignoredAppsCollapser);

        // Without pro the pro label shows and the arrow is hidden; with pro it is the reverse.
        proIgnored.setVisibility(hasPro ? View.GONE : View.VISIBLE);
        collapser.setVisibility(hasPro ? View.VISIBLE : View.GONE);

        ignoredAppsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        ignoredAppsRecyclerView.setFocusable(false);
        // The row count shrinks as entries are removed, so the list is not declared fixed-size.
        ignoredAppsRecyclerView.setHasFixedSize(false);
        ignoredAppsRecyclerView.setNestedScrollingEnabled(true);

        ignoredAppsArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With pro a tap expands or collapses the list; without it the tap opens
                // ActivityInApp instead.
                if (hasPro) {
                    // The current visibility of the whole list decides the toggle: visible
                    // collapses it and turns the arrow back to 0°, hidden expands it and turns the
                    // arrow to 180°.
                    boolean isOpen = findViewById(R.id.ignoredAppsAll).getVisibility() == View.VISIBLE;
                    findViewById(R.id.ignoredAppsAll).setVisibility(isOpen ? View.GONE : View.VISIBLE);
                    findViewById(R.id.ignoredAppsCollapser).animate().rotation(isOpen ? 0f : 180f).start();
                } else {
                    startActivity(new Intent(SettingsLogging.this, ActivityInApp.class));
                }
            }
        });
    }

    /**
     * Maximum amount of reports
     */
    private void initAmountOfReports() {
        AppCompatSeekBar mSeekBar = (AppCompatSeekBar) findViewById(R.id.seekbarReports);
        LinearLayout mProReports = (LinearLayout) findViewById(R.id.mProReports);

        mProReports.setVisibility(hasPro ? View.GONE : View.VISIBLE);
        // The bar's progress is an index into Settings.maxReports, not a report count, so the
        // stored maximum is looked up in that array to place the thumb. This runs before the
        // change listener is attached, so placing the thumb writes nothing back.
        mSeekBar.setProgress(Arrays.asList(Settings.maxReports).indexOf(Integer.valueOf(Settings.getMaxReports(this))));
        mSeekBar.setAlpha(hasPro ? 1f : 0.5f);
        mSeekBar.setClickable(hasPro);
        // Returning true consumes every touch while hasPro is false, so the thumb can't be
        // dragged; with pro the event falls through to the bar.
        mSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !hasPro;
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (hasPro) {
                    // Maps the index back to its count: progress 2 stores Settings.maxReports[2]
                    // under "max_reports".
                    tinyDB.putInt("max_reports", Settings.maxReports[i]);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Shows one row per package name in mItem, and deletes entries from that same list when the
     * user confirms a removal.
     */
    public class IgnoreAdapter extends RecyclerView.Adapter<IgnoreAdapter.ViewHolder> {
        private List<String> mItem;
        private PackageManager packageManager;
        private LayoutInflater mInflater;
        private Context context;

        private IgnoreAdapter(Context context, List<String> mItem) {
            this.mItem = mItem;
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
            this.packageManager = context.getPackageManager();
        }

        @Override
        public IgnoreAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new IgnoreAdapter.ViewHolder(mInflater.inflate(R.layout.adapter_settings_ignored, parent, false));
        }

        @Override
        public void onBindViewHolder(final IgnoreAdapter.ViewHolder holder, final int position) {
            final String appPkg = mItem.get(position);

            try {
                // Looks up the installed app for its icon and label; flag 0 asks for no extra
                // package data.
                ApplicationInfo ai = packageManager.getApplicationInfo(appPkg, 0);
                holder.mIcon.setImageDrawable(packageManager.getApplicationIcon(ai));
                holder.mTitle.setText(packageManager.getApplicationLabel(ai).toString());
            } catch (final Exception e) {
                // Any failure, such as the package no longer being installed, falls back to a
                // stock launcher icon chosen by SDK level and shows the raw package name as the
                // title.
                holder.mIcon.setImageResource(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? R.mipmap.ic_launcher_none : R.mipmap.ic_launcher_default);
                holder.mTitle.setText(appPkg);
            }

            // Only the last row hides its divider, and INVISIBLE keeps the row height the same as
            // the others.
            holder.divider.setVisibility(position == getItemCount() - 1 ? View.INVISIBLE : View.VISIBLE);

            holder.mRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new CustomDialog(context)
                            .setTitle(R.string.settings_title_ignored)
                            .setMessage(String.format(Locale.getDefault(), getString(R.string.remove_ignored), holder.mTitle.getText().toString()))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The list changes only when Statistics reports that the
                                    // stored entry was removed. The holder's current adapter
                                    // position is used rather than the bound position, because
                                    // earlier removals may have shifted this row.
                                    if (Statistics.removeIgnoreAlways(context, appPkg)) {
                                        mItem.remove(holder.getAdapterPosition());
                                        notifyItemRemoved(holder.getAdapterPosition());
                                        // Shows the placeholder once the last entry is gone.
                                        findViewById(R.id.ignoredAppsEmpty).setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mItem.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView mTitle;
            public ImageView mIcon;
            public ImageView mRemove;
            public View divider;

            public ViewHolder(View view) {
                super(view);
                mTitle = (TextView) view.findViewById(R.id.mTitle);
                mIcon = (ImageView) view.findViewById(R.id.mIcon);
                mRemove = (ImageView) view.findViewById(R.id.cross);
                divider = view.findViewById(R.id.divider);
            }
        }
    }
}
