/*
 * Shows the logging settings: a collapsible list of the apps stored under the ignore-always key,
 * each removable after confirmation, and a seek bar that picks the report limit from
 * Settings.maxReports. onCreate looks up views and installs listeners once, while onResume builds
 * a new adapter from storage each time, so the list shows changes made on other screens. Both
 * controls depend on the inherited hasPro flag: without it, the list header and the report notice
 * open the purchase screen, and the seek bar swallows touches. Removal goes through
 * Statistics.removeIgnoreAlways and updates the adapter only when that call returns true.
 */
package com.renneza.microguard.activity.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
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

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.R;
import com.renneza.microguard.activity.ActivityInApp;
import com.renneza.microguard.utility.CustomDialog;
import com.renneza.microguard.utility.Statistics;
import com.renneza.microguard.utility.Utility;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SettingsLogging extends CheckActivity {
    private RecyclerView ignoredAppsRecyclerView;
    private LinearLayout ignoredAppsEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_logging);

        applyInsetsWithInitialPadding(findViewById(android.R.id.content));
        Utility.ToolbarUtility.setup(this, getString(R.string.settings_header_logging));

        // initApps must run here because onResume, which always follows onCreate, uses the two
        // view fields it assigns.
        initApps();
        initAmountOfReports();
    }

    @Override
    protected void onResume() {
        super.onResume();

        List<String> list = Settings.getIgnoredApps(this);

        // The placeholder shows when the stored list is empty; because a new adapter is set on
        // every resume, entries added or removed on other screens appear here.
        ignoredAppsEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        ignoredAppsRecyclerView.setAdapter(new IgnoreAdapter(this, tinyDB.getListString(Settings.SAVE_KEY_IGNOREALWAYS)));
    }

    private void initApps() {
        ignoredAppsEmpty = findViewById(R.id.ignoredAppsEmpty);
        ignoredAppsRecyclerView = findViewById(R.id.ignoredAppsRecyclerView);
        RelativeLayout ignoredApps = findViewById(R.id.ignoredApps);
        TextView mProIgnored = findViewById(R.id.mProIgnored);
        ImageView ignoredAppsCollapser = findViewById(R.id.ignoredAppsCollapser);

        mProIgnored.setVisibility(hasPro ? View.GONE : View.VISIBLE);
        ignoredAppsCollapser.setVisibility(hasPro ? View.VISIBLE : View.GONE);

        ignoredAppsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        ignoredAppsRecyclerView.setFocusable(false);
        ignoredAppsRecyclerView.setHasFixedSize(false);
        ignoredAppsRecyclerView.setNestedScrollingEnabled(true);

        // All Ignored Applications
        ignoredApps.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public void onClick(View view) {
                if (hasPro) {
                    // The expanded state is read from the list container's current visibility, so
                    // each tap flips it: visible becomes gone with the arrow rotated back to 0,
                    // and gone becomes visible with the arrow at 180 degrees.
                    boolean visibilityLog = findViewById(R.id.ignoredAppsAll).getVisibility() == View.VISIBLE;

                    findViewById(R.id.ignoredAppsAll).setVisibility(!visibilityLog ? View.VISIBLE : View.GONE);
                    findViewById(R.id.ignoredAppsCollapser).animate().rotation(visibilityLog ? 0 : 180).start();
                } else {
                    startActivity(true, new Intent(SettingsLogging.this, ActivityInApp.class));
                }
            }
        });
    }

    private void initAmountOfReports() {
        AppCompatSeekBar amount = findViewById(R.id.seekbarReports);
        LinearLayout mPro = findViewById(R.id.mProReports);

        mPro.setVisibility(hasPro ? View.GONE : View.VISIBLE);
        mPro.setOnClickListener(view -> startActivity(true, new Intent(this, ActivityInApp.class)));

        // Progress is the index of the limit in Settings.maxReports, for example 150 gives 3.
        // getMaxReports only returns values from that table, so indexOf does not return -1 here.
        amount.setProgress(Arrays.asList(Settings.maxReports).indexOf(Settings.getMaxReports(this)));
        amount.setAlpha(hasPro ? 1.0f : 0.5f);
        amount.setClickable(hasPro);
        // Returning true consumes every touch for users without pro, so the bar cannot be dragged;
        // with pro, touches fall through to normal seek bar handling.
        amount.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !hasPro;
            }
        });

        amount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress maps back to a table entry, for example 5 stores 500. The listener is
                // attached after the initial setProgress, so restoring the saved position does not
                // write it back.
                if (hasPro) tinyDB.putInt(Settings.SAVE_KEY_MAX_REPORTS, Settings.maxReports[progress]);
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
     * Binds package names to rows with the app icon and label, and removes entries in place from
     * the list it was given when the user confirms a removal.
     */
    public class IgnoreAdapter extends RecyclerView.Adapter<IgnoreAdapter.ViewHolder> {
        private LayoutInflater mInflater;
        private List<String> mItem;
        private PackageManager packageManager;
        private Context context;

        private IgnoreAdapter(Context context, List<String> data) {
            this.mItem = data;
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
            this.packageManager = context.getPackageManager();
        }

        @Override
        @NonNull
        public IgnoreAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new IgnoreAdapter.ViewHolder(mInflater.inflate(R.layout.adapter_settings_ignored, parent, false));
        }

        @SuppressLint("NonConstantResourceId")
        @Override
        public void onBindViewHolder(@NonNull IgnoreAdapter.ViewHolder holder, int position) {
            String appPkg = mItem.get(position);

            try {
                // Looking up a package that is not installed throws; the row then shows the
                // default system icon and the raw package name.
                ApplicationInfo ai = packageManager.getApplicationInfo(appPkg, 0);
                holder.mIcon.setImageDrawable(packageManager.getApplicationIcon(ai));
                holder.mTitle.setText(packageManager.getApplicationLabel(ai).toString());
            } catch (final Exception e) {
                holder.mIcon.setImageResource(android.R.drawable.sym_def_app_icon);
                holder.mTitle.setText(appPkg);
            }

            // Only the last row hides its divider; INVISIBLE keeps the row height unchanged.
            holder.divider.setVisibility(position == getItemCount() - 1 ? View.INVISIBLE : View.VISIBLE);

            holder.mRemove.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("NonConstantResourceId")
                @Override

                public void onClick(View view) {
                    new CustomDialog(context).setTitle(R.string.settings_title_ignored).setMessage(String.format(Locale.getDefault(), getString(R.string.remove_ignored), holder.mTitle.getText().toString())).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The local list and the placeholder change only if the stored removal
                            // succeeded, so the screen stays in line with storage.
                            if (Statistics.removeIgnoreAlways(context, appPkg)) {
                                // The adapter position is read at click time rather than using the
                                // bound position, because earlier removals shift rows without
                                // rebinding them.
                                IgnoreAdapter.this.mItem.remove(holder.getAdapterPosition());
                                IgnoreAdapter.this.notifyItemRemoved(holder.getAdapterPosition());
                                // Rebinds the row now last, so its divider is hidden.
                                if (getItemCount() > 0)
                                    IgnoreAdapter.this.notifyItemChanged(getItemCount() - 1);

                                // The placeholder sits outside the RecyclerView, so it is found
                                // through the activity; it appears once the last entry is removed.
                                findViewById(R.id.ignoredAppsEmpty).setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
                            }
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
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

            public ViewHolder(View itemView) {
                super(itemView);
                mTitle = itemView.findViewById(R.id.mTitle);
                mIcon = itemView.findViewById(R.id.mIcon);
                mRemove = itemView.findViewById(R.id.cross);
                divider = itemView.findViewById(R.id.divider);
            }
        }
    }
}
