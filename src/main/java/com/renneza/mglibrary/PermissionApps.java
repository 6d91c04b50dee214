/*
 * Lists installed apps that request the microphone-recording permission and lets the user put each
 * package on a whitelist of package names. onCreate wires the views through initViews and starts a
 * ScanTask. The task queries the package manager on a background thread, builds and sorts AppInfo
 * entries, and then, on the UI thread, installs a PermissionAdapter and switches between the
 * results summary and the empty state. The whitelist is loaded from prefs once in initViews,
 * changed in place by the rows' lock buttons and written back in onPause. Pulling to refresh
 * starts a new scan without the progress dialog; toggling the system-apps checkbox starts one with
 * it.
 */
package com.renneza.mglibrary;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renneza.microguard.utility.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class PermissionApps extends BaseActivity {
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Package names the user has whitelisted. Every adapter row reads and edits this same list
     * object, so row edits are stored only when the activity pauses.
     */
    private ArrayList<String> whitelistedApps;
    private LinearLayout emptyStateLayout;
    private RelativeLayout popupInfo;
    private ImageView closeImage;
    private TextView itemsFound;

    /**
     * Each call builds a new ScanTask because an AsyncTask instance can be executed only once.
     * Pull-to-refresh passes false because the swipe spinner already shows progress.
     */
    private void scanApps(boolean showDialog) {
        new ScanTask(showDialog).execute();
    }

    public void initViews() {
        closeImage = (ImageView) findViewById(R.id.close_info);
        listView = (ListView) findViewById(R.id.listView);
        itemsFound = (TextView) findViewById(R.id.items_found);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);
        emptyStateLayout = (LinearLayout) findViewById(R.id.lob);
        popupInfo = (RelativeLayout) findViewById(R.id.popup_info);
        // Must be loaded before any scan finishes, since adapter rows read this list in getView.
        whitelistedApps = prefs.getStringList("whitelisted_apps");

        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        // Both panels start hidden; onPostExecute chooses which one to show after the first scan.
        popupInfo.setVisibility(View.GONE);
        emptyStateLayout.setVisibility(View.GONE);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                scanApps(false);
            }
        });

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupInfo.setVisibility(View.GONE);
            }
        });
        CheckBox showSystemApps = (CheckBox) findViewById(R.id.checkBox);
        showSystemApps.setChecked(prefs.getBoolean("system_apps", true));

        showSystemApps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The preference is written before the rescan because ScanTask reads "system_apps"
                // in doInBackground to decide whether system apps are included.
                prefs.putBoolean("system_apps", isChecked);
                scanApps(true);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_permission_apps);

        initViews();
        scanApps(true);

        findViewById(R.id.b_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Persists whitelist edits made in the list rows; this class writes the list back only
        // here.
        prefs.putStringList("whitelisted_apps", whitelistedApps);
    }

    //Scans the installed apps that request microphone access
    private class ScanTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Filled on the background thread and read only in onPostExecute, which runs after
         * doInBackground has returned.
         */
        private ArrayList<AppInfo> apps = new ArrayList<>();
        private ProgressDialog progressDialog = new ProgressDialog(PermissionApps.this);
        private boolean showDialog;

        public ScanTask(boolean showDialog) {
            this.showDialog = showDialog;
        }

        @Override
        protected Void doInBackground(Void... params) {
            PackageManager packageManager = getPackageManager();

            List packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

            for (Iterator iterator = packages.iterator(); iterator.hasNext(); ) {
                ApplicationInfo applicationInfo = (ApplicationInfo) iterator.next();
                try {
                    // A second lookup per package is needed because ApplicationInfo carries no
                    // requested permissions. A package removed between the two calls throws
                    // NameNotFoundException, which is logged, and that package is skipped.
                    String[] requestedPermissions = packageManager.getPackageInfo(applicationInfo.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;

                    // requestedPermissions is null for packages that request none. Packages whose
                    // names contain either excluded substring are left out.
                    if (requestedPermissions != null && !applicationInfo.packageName.contains("renneza") && !applicationInfo.packageName.contains("projectstar")) {
                        if (Arrays.asList(requestedPermissions).contains("android.permission.RECORD_AUDIO")) {
                            // Decides the red or orange styling of the row in the adapter.
                            boolean hasInternet = Arrays.asList(requestedPermissions).contains("android.permission.INTERNET");

                            // With "system_apps" on (the default), every matching app is added;
                            // otherwise only apps without FLAG_SYSTEM. The permission count is the
                            // total number of requested permissions, not only the two checked
                            // here.
                            if (prefs.getBoolean("system_apps", true)) {
                                apps.add(new AppInfo(applicationInfo.loadLabel(packageManager).toString(), applicationInfo.packageName, requestedPermissions.length, applicationInfo.loadIcon(packageManager), applicationInfo.packageName, hasInternet));
                            } else {
                                if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                                    apps.add(new AppInfo(applicationInfo.loadLabel(packageManager).toString(), applicationInfo.packageName, requestedPermissions.length, applicationInfo.loadIcon(packageManager), applicationInfo.packageName, hasInternet));
                                }
                            }
                        }
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Case-insensitive title order, so "camera" sorts before "Recorder", although plain
            // compareTo would put the capital R first.
            Collections.sort(apps, new Comparator<AppInfo>() {
                public int compare(AppInfo first, AppInfo second) {
                    return first.getTitle().compareToIgnoreCase(second.getTitle());
                }
            });
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getResources().getString(R.string.scanning));
            progressDialog.setCanceledOnTouchOutside(false);
            // With touch-outside cancelling off, this fires on a back press while the dialog
            // shows, and it closes the whole activity instead of leaving it with no list.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    PermissionApps.this.finish();
                }
            });

            // The dialog is set up even when hidden; the isShowing check in onPostExecute then
            // skips the dismiss.
            if (showDialog) progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // An empty result is the good case: the count is shown in green and the empty-state
            // layout appears. Any found app turns the count red and shows the info popup; for
            // example, 3 apps show "3 " followed by the apps_found string, in red.
            boolean isEmpty = apps.size() == 0;

            listView.setAdapter(new PermissionAdapter(PermissionApps.this, apps));
            itemsFound.setText(apps.size() + " " + getResources().getString(R.string.apps_found));
            itemsFound.setTextColor(isEmpty ? ContextCompat.getColor(PermissionApps.this, R.color.textcolor_green) : ContextCompat.getColor(PermissionApps.this, R.color.textcolor_red));
            popupInfo.setBackgroundColor(isEmpty ? ContextCompat.getColor(PermissionApps.this, R.color.green_opaque) : ContextCompat.getColor(PermissionApps.this, R.color.red_opaque));
            popupInfo.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            closeImage.setImageResource(isEmpty ? R.mipmap.ic_cross_green : R.mipmap.ic_cross_red);
            emptyStateLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            // Stops the pull-to-refresh spinner whichever way the scan was started.
            refreshLayout.setRefreshing(false);

            if (progressDialog.isShowing()) progressDialog.dismiss();
        }
    }

    //Adapter that handles the gui of every item
    private class PermissionAdapter extends BaseAdapter implements ListAdapter {
        /**
         * The same list the ScanTask filled, already sorted by title.
         */
        private ArrayList<AppInfo> items;
        private Context context;
        /**
         * -1 marks that the bottom panel's layout height has not been read yet. It is captured
         * from the first row that is bound and then kept for the adapter's lifetime.
         */
        private int bottomHeight = -1;

        public PermissionAdapter(Context context, ArrayList<AppInfo> items) {
            this.items = items;
            this.context = context;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public AppInfo getAppInfo(int pos) {
            return items.get(pos);
        }

        @Override
        public Object getItem(int i) {
            return getAppInfo(i);
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are, so every field below, the click listener
            // included, is set again for the current position.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.adapter_permission, null);
            }
            TextView title = (TextView) convertView.findViewById(R.id.tf_titel);
            TextView subtitle = (TextView) convertView.findViewById(R.id.tf_subtitel);
            TextView permissions = (TextView) convertView.findViewById(R.id.permission_amount);
            final ImageView whitelist = (ImageView) convertView.findViewById(R.id.whitelisted);

            ImageView symbol = (ImageView) convertView.findViewById(R.id.symbol);
            ImageView riskLevel = (ImageView) convertView.findViewById(R.id.risk_level);
            RelativeLayout top = (RelativeLayout) convertView.findViewById(R.id.top);
            final LinearLayout bottom = (LinearLayout) convertView.findViewById(R.id.bottom);
            LinearLayout content = (LinearLayout) convertView.findViewById(R.id.content);

            if (bottomHeight == -1) {
                bottomHeight = bottom.getLayoutParams().height;
            }

            title.setText(items.get(position).getTitle());
            subtitle.setText(items.get(position).getSubtitle());
            symbol.setImageDrawable(items.get(position).getIcon());
            permissions.setText(String.valueOf(items.get(position).getPermissionCount()));
            content.setBackgroundResource(items.get(position).hasInternet() ? R.drawable.listitem_permissions_red : R.drawable.listitem_permissions_orange);
            bottom.setBackgroundResource(items.get(position).hasInternet() ? R.color.listitem_permissions_red : R.color.listitem_permissions_orange);
            riskLevel.setImageResource(items.get(position).hasInternet() ? R.mipmap.risk_red : R.mipmap.risk_orange);
            // The unlock icon means the package is whitelisted; the lock icon means it is not.
            whitelist.setImageResource(whitelistedApps.contains(items.get(position).getPackageName()) ? R.mipmap.ic_whitelist_unlock : R.mipmap.ic_whitelist_lock);

            whitelist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without pro or whitelist access, a tap only shows the upgrade dialog and
                    // leaves the list unchanged.
                    if (isPro(context) || hasWhitelistAccess(context)) {
                        whitelist.startAnimation(Utility.AnimUtility.lockRotation());
                        String text;
                        boolean added;

                        if (whitelistedApps.contains(items.get(position).getPackageName())) {
                            whitelist.setImageResource(R.mipmap.ic_whitelist_lock);
                            text = context.getResources().getString(R.string.removed_whitelist);
                            added = false;

                            if (whitelistedApps.contains(items.get(position).getPackageName()))
                                whitelistedApps.remove(whitelistedApps.indexOf(items.get(position).getPackageName()));
                            // Removing the last entry sets "delay" back to 300; adding any entry
                            // sets it to 20.
                            if (whitelistedApps.size() == 0) prefs.putInt("delay", 300);
                        } else {
                            prefs.putInt("delay", 20);
                            whitelist.setImageResource(R.mipmap.ic_whitelist_unlock);
                            text = context.getResources().getString(R.string.added_whitelist);
                            added = true;
                            // The contains guard keeps duplicate package names out of the list.
                            if (!whitelistedApps.contains(items.get(position).getPackageName()))
                                whitelistedApps.add(items.get(position).getPackageName());
                        }

                        // The snackbar text is the app title followed by the added or removed
                        // message.
                        Whitelist.showSnackbar(context, items.get(position).getTitle() + " " + text, added);
                    } else {
                        showProDialog(context, R.drawable.ic_pro_whitelist);
                    }
                }
            });
            return convertView;
        }
    }
}
