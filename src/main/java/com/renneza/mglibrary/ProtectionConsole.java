/*
 * Shows the protection dashboard: detection counts overall and for today, a line chart of per-day
 * counts, a grid of icons for recently blocked apps, and a button that opens the whitelist screen.
 * Access is checked with isPro or hasConsoleAccess. Without access, the upgrade dialog opens, the
 * grid is disabled and left without an adapter, the counts are not filled, and the chart is drawn
 * with every value at zero. With access, onResume reloads the grid so it shows blocks recorded
 * while the screen was in the background.
 */
package com.renneza.mglibrary;

import org.achartengine.ChartFactory;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renneza.microguard.activity.ActivityInApp;
import com.renneza.microguard.utility.GraphDesign;

import java.util.ArrayList;
import java.util.Collections;

public class ProtectionConsole extends BaseActivity {
    private GridView appsGrid;

    private void setupWhitelistButton() {
        findViewById(R.id.whitelistmanager).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), Whitelist.class));
            }
        });
    }

    private void showStatistics() {
        TextView blockedOverall = (TextView) findViewById(R.id.blocked_overall);
        blockedOverall.setText(String.valueOf(prefs.getInt("detected_overall", 0)));
        TextView blockedToday = (TextView) findViewById(R.id.blocked_today);
        blockedToday.setText(String.valueOf(prefs.getInt("detected_today", 0)));
    }

    private void showGraph() {
        LinearLayout graphLayout = (LinearLayout) findViewById(R.id.graph);

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

        XYSeries series = new XYSeries("");

        ArrayList<Integer> days = prefs.getIntList("detected_last_days");

        // One point per stored day, at x equal to its index. For example, [4, 0, 2] plots (0,4),
        // (1,0), (2,2) with access and (0,0), (1,0), (2,0) without it, so the number of points
        // stays the same but the counts are hidden.
        for (int i = 0; i < days.size(); i++) {
            if (isPro(this) || hasConsoleAccess(this)) {
                series.add(i, days.get(i));
            } else {
                series.add(i, 0.0);
            }
        }

        dataset.addSeries(series);

        // GraphDesign.Console supplies the chart renderer. Each call appends another chart view to
        // the layout; only onCreate calls this method.
        View view = ChartFactory.getLineChartView(this, dataset, GraphDesign.Console(this));
        graphLayout.addView(view);
    }

    private void loadBlockedApps() {
        appsGrid.setAdapter(new BlockedAppsAdapter(this, prefs.getStringList("last_blocked_apps")));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_protection_console);

        TextView getPro = (TextView) findViewById(R.id.get_pro);
        appsGrid = (GridView) findViewById(R.id.gridView);

        if (isPro(this) || hasConsoleAccess(this)) {
            loadBlockedApps();
            showStatistics();

            LinearLayout pro = (LinearLayout) findViewById(R.id.only_pro);

            // With access, both the get-pro link and the only_pro notice are hidden.
            getPro.setVisibility(View.GONE);
            pro.setVisibility(View.GONE);
        } else {
            showProDialog(this, R.drawable.ic_pro_pc);

            getPro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(ProtectionConsole.this, ActivityInApp.class));
                }
            });

            // In this branch the grid never gets an adapter, because loadBlockedApps runs only
            // with access.
            appsGrid.setEnabled(false);
        }

        setupWhitelistButton();
        showGraph();

        findViewById(R.id.b_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProtectionConsole.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isPro(this) || hasConsoleAccess(this)) {
            try {
                loadBlockedApps();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    //Adapter for the grid to show the last blocked apps
    private class BlockedAppsAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<String> packageNames;
        private PackageManager packageManager;

        private BlockedAppsAdapter(Context context, ArrayList<String> packageNames) {
            this.context = context;
            this.packageNames = packageNames;
            // Reverses the given list in place, so the entry at the end of the stored list fills
            // the first slot.
            Collections.reverse(packageNames);
            packageManager = context.getPackageManager();
        }

        public String getPackageName(int position) {
            return packageNames.get(position);
        }

        //Always eight slots; slots without an app stay empty
        public int getCount() {
            return 8;
        }

        public Object getItem(int position) {
            return getPackageName(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // Casting a null convertView is allowed; in that case a new 60 dp square ImageView
            // with 5 dp padding is created in its place.
            ImageView imageView = (ImageView) convertView;
            final int padding = dpToPx(context, 5);
            if (convertView == null) {
                imageView = new ImageView(context);
                imageView.setLayoutParams(new GridView.LayoutParams(dpToPx(context, 60), dpToPx(context, 60)));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(padding, padding, padding, padding);
            }
            try {
                // A position past the end of the list throws IndexOutOfBoundsException, and a
                // package that is no longer installed throws NameNotFoundException. Both clear the
                // image, so with 3 stored names, slots 3 to 7 stay blank.
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageNames.get(position), 0);
                imageView.setImageDrawable(packageManager.getApplicationIcon(applicationInfo));
            } catch (PackageManager.NameNotFoundException | IndexOutOfBoundsException e) {
                imageView.setImageResource(0);
            }

            return imageView;
        }
    }
}
