/*
 * Shows one installed app's details: its icon, label, version, installer, install and update
 * times, whether camera, microphone and internet are granted, and counts of recorded blocked and
 * allowed accesses. onCreate resolves the package named in the intent extra and fills the static
 * views once through setInformation. If that fails, it logs the error, shows a toast and closes
 * the screen. onResume rebuilds the access counts and the uninstall button each time the screen
 * returns, so they reflect changes made while it was hidden. The counts come from timestamp lists
 * stored in tinyDB under the package name and under the package name plus "_canAccess".
 */
package com.renneza.microguard.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import com.renneza.deepdetective.Utility;
import com.renneza.deepdetective.spyware.Spyware;
import com.renneza.microguard.BaseActivity;
import com.renneza.microguard.R;
import com.renneza.microguard.utility.CustomDialog;
import com.renneza.microguard.utility.Logfile;
import com.renneza.microguard.utility.Utility.AppPermission;
import com.renneza.microguard.utility.Utility.DateUtility;
import com.renneza.microguard.utility.Utility.ToolbarUtility;
import com.renneza.microguard.utility.view.MainButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class ActivityAppDisplay extends BaseActivity {

    /**
     * These are intent extra keys. EXTRA_PACKAGE names the app to show, and all three keys are
     * passed on to ActivityPermissionAll.
     */
    public static final String EXTRA_PACKAGE = "package";
    public static final String EXTRA_APP_NAME = "app_name";
    public static final String EXTRA_PERMISSIONS = "permissions";

    /**
     * Set in loadApplicationInfo before any other method reads them, and every later view setup
     * depends on them being non-null.
     */
    private PackageManager mPackageManager;
    private PackageInfo packageInfo;
    private ApplicationInfo applicationInfo;

    private MainButton uninstall;

    /**
     * System apps get a non-clickable button with an explanation. For other apps, the installed
     * check runs on each onResume, and the click listener uses that captured result. After an
     * uninstall, the button therefore shows the removed text and ignores taps.
     */
    private void enableUninstall() {
        if (Utility.PackageUtils.isSystemApp(getPackageManager(), applicationInfo)) {
            uninstall.setClickable(false);
            uninstall.setText(getString(R.string.appDisplay_cantUninstall));
        } else {
            final boolean installed = com.renneza.microguard.utility.Utility.isPackageInstalled(applicationInfo.packageName, getPackageManager());
            uninstall.setClickable(installed);
            uninstall.setText(getString(installed ? R.string.uninstall : R.string.appDisplay_appRemoved));

            uninstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (installed) {
                        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                        intent.setData(Uri.parse("package:" + applicationInfo.packageName));
                        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Returns the theme's selectableItemBackground resource so that active areas show touch
     * feedback. Returning 0 clears the background of areas that have nothing to show.
     */
    private int getBackground(boolean active) {
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        if (active) {
            return outValue.resourceId;
        } else {
            return 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appdisplay);
        applyInsetsWithInitialPadding(findViewById(android.R.id.content));

        // Must run before onResume, because setBlockedCount and enableUninstall read
        // applicationInfo.
        loadApplicationInfo(getIntent().getStringExtra(EXTRA_PACKAGE));

        // The button is looked up after loadApplicationInfo; only enableUninstall, called from
        // onResume, uses it.
        uninstall = findViewById(R.id.uninstall);
        uninstall.setMode(MainButton.ButtonMode.Red, false);
    }

    private Context getContext() {
        return this;
    }

    /**
     * Returns the display label of the app that installed this package. If no installed app
     * matches the installer name, the unknown string is shown instead.
     */
    private String getInstallerPackage() {
        try {
            return mPackageManager.getApplicationInfo(mPackageManager.
                    getInstallerPackageName(applicationInfo.packageName), 0).loadLabel(mPackageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return getString(R.string.unknown);
        }
    }

    /**
     * Falls back to "Malware" when the name is empty or reading it throws, which includes a null
     * name or a null spyware.
     */
    private String getMalwareName(Spyware spyware) {
        String defaultName = "Malware";

        try {
            String malwareName = spyware.getMalwareName();
            if (!malwareName.isEmpty()) {
                return malwareName;
            }
        } catch (Exception ignored) {
        }

        return defaultName;
    }

    // Collects leading entries from today and stops at the first older one.
    private ArrayList<String> getOnlyToday(ArrayList<String> dates) {
        ArrayList<String> dateList = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

        // The list must be newest first for the early stop to work. An entry that fails to parse
        // is skipped without ending the scan, so [today, bad, today, yesterday, today] gives the
        // first two today entries.
        for (String date : dates) {
            try {
                if (DateUtils.isToday(dateFormat.parse(date).getTime())) {
                    dateList.add(date);
                } else {
                    break;
                }
            } catch (ParseException ignored) {
            }
        }
        return dateList;
    }

    /**
     * Any failure while loading or filling the views is logged, shown as a toast and ends the
     * activity.
     */
    private void loadApplicationInfo(String applicationPackage) {
        try {
            mPackageManager = getPackageManager();
            packageInfo = mPackageManager.getPackageInfo(applicationPackage, PackageManager.GET_PERMISSIONS);
            applicationInfo = mPackageManager.getApplicationInfo(applicationPackage, 0);

            // The explicit null check sends a missing result into the same catch path as
            // NameNotFoundException.
            if (packageInfo == null || applicationInfo == null)
                throw new NullPointerException("package " + applicationPackage + " not found.");

            setInformation();
        } catch (Exception ex) {
            String message = String.format(getString(R.string.appDisplay_error), applicationPackage);
            Logfile.write(this, message);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void setBlockedCount() {
        TextView accessedToday = findViewById(R.id.accessToday);
        TextView accessedTotal = findViewById(R.id.accessTotal);
        TextView accessedAllowed = findViewById(R.id.accessAllowed);

        LinearLayout accessedTodayArea = findViewById(R.id.accessTodayArea);
        LinearLayout accessedTotalArea = findViewById(R.id.accessTotalArea);
        LinearLayout accessedAllowedArea = findViewById(R.id.accessAllowedArea);

        // Entries are yyyyMMddHHmmss timestamps. A key that was never written reads as an empty
        // list, so its count shows 0.
        final ArrayList<String> dates_blocked = tinyDB.getListString(applicationInfo.packageName);
        final ArrayList<String> dates_allowed = tinyDB.getListString(applicationInfo.packageName + "_canAccess");
        final ArrayList<String> today_blocked = new ArrayList<>(getOnlyToday(dates_blocked));

        accessedToday.setText(String.valueOf(today_blocked.size()));
        accessedTotal.setText(String.valueOf(dates_blocked.size()));
        accessedAllowed.setText(String.valueOf(dates_allowed.size()));

        // Each flag both sets the touch background and gates its dialog, so an area with a zero
        // count gets no feedback and a tap on it does nothing.
        final boolean hasBlockedToday = !today_blocked.isEmpty();
        final boolean hasBlockedTotally = !dates_blocked.isEmpty();
        final boolean hasAccessedTotally = !dates_allowed.isEmpty();

        accessedTodayArea.setBackgroundResource(getBackground(hasBlockedToday));
        accessedTotalArea.setBackgroundResource(getBackground(hasBlockedTotally));
        accessedAllowedArea.setBackgroundResource(getBackground(hasAccessedTotally));

        // Each dialog lists the lists captured during this onResume, and ContentAdapter shows at
        // most 200 rows of them.
        accessedTodayArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasBlockedToday) {
                    new CustomDialog(getContext())
                            .setTitle(R.string.sidebar_graph_text_blocked_today)
                            .addAdapter(new ContentAdapter(getContext(), today_blocked), null)
                            .removeDivider()
                            .setPositiveButton(R.string.close, null).show();
                }
            }
        });
        accessedTotalArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasBlockedTotally) {
                    new CustomDialog(getContext())
                            .setTitle(R.string.sidebar_graph_text_blocked_total)
                            .addAdapter(new ContentAdapter(getContext(), dates_blocked), null)
                            .removeDivider()
                            .setPositiveButton(R.string.close, null).show();
                }
            }
        });
        accessedAllowedArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasAccessedTotally) {
                    new CustomDialog(getContext())
                            .setTitle(R.string.appDisplay_accessedTotally_dialog_title)
                            .addAdapter(new ContentAdapter(getContext(), dates_allowed), null)
                            .removeDivider()
                            .setPositiveButton(R.string.close, null).show();
                }
            }
        });
    }

    private void setGeneralInfo() {
        ImageView appIcon = findViewById(R.id.appIcon);
        TextView app_name = findViewById(R.id.appName);
        TextView app_package = findViewById(R.id.appPackage);
        TextView app_version = findViewById(R.id.appVersion);
        TextView appInstaller = findViewById(R.id.appInstaller);
        TextView appInstallDate = findViewById(R.id.appInstallDate);
        TextView appUpdateDate = findViewById(R.id.appLastUpdate);

        appIcon.setImageDrawable(mPackageManager.getApplicationIcon(applicationInfo));
        app_name.setText(applicationInfo.loadLabel(mPackageManager));
        // Shown as versionName followed by versionCode in parentheses, for example "2.1 (21)".
        app_version.setText(packageInfo.versionName + " (" + packageInfo.versionCode + ")");
        app_package.setText(applicationInfo.packageName);
        appInstaller.setText(getInstallerPackage());
        appInstallDate.setText(DateUtility.dateToString(this, packageInfo.firstInstallTime));
        appUpdateDate.setText(DateUtility.dateToString(this, packageInfo.lastUpdateTime));
    }

    /**
     * Called only after packageInfo and applicationInfo are loaded. An exception thrown here is
     * caught by loadApplicationInfo and closes the screen.
     */
    private void setInformation() {
        ToolbarUtility.setup(this, applicationInfo.loadLabel(mPackageManager).toString());
        setGeneralInfo();
        setPermission();
    }

    private void setPermission() {
        AppCompatImageView cam = findViewById(R.id.cam);
        AppCompatImageView mic = findViewById(R.id.mic);
        AppCompatImageView internet = findViewById(R.id.internet);

        RelativeLayout all_permission = findViewById(R.id.all_permission);
        RelativeLayout change_permission = findViewById(R.id.change_permission);

        // Each icon shows its active drawable only when AppPermission reports that permission as
        // granted to the displayed package.
        AppPermission appPermission = new AppPermission(ActivityAppDisplay.this, applicationInfo.packageName);

        cam.setImageResource(appPermission.granted(Manifest.permission.CAMERA) ? R.drawable.vector_camera_active : R.drawable.vector_camera_inactive);
        mic.setImageResource(appPermission.granted(Manifest.permission.RECORD_AUDIO) ? R.drawable.vector_mic_active : R.drawable.vector_mic_inactive);
        internet.setImageResource(appPermission.granted(Manifest.permission.INTERNET) ? R.drawable.vector_internet_active : R.drawable.vector_internet_inactive);

        // requestedPermissions is null when the app requests none. Both buttons are then hidden,
        // so the listener that wraps this array only runs when it is non-null and non-empty.
        final String[] requestedPermissions = packageInfo.requestedPermissions;
        final boolean hasPermissions = requestedPermissions != null && requestedPermissions.length > 0;

        all_permission.setVisibility(hasPermissions ? View.VISIBLE : View.GONE);
        change_permission.setVisibility(hasPermissions ? View.VISIBLE : View.GONE);
        all_permission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityAppDisplay.this, ActivityPermissionAll.class);
                intent.putExtra(EXTRA_APP_NAME, applicationInfo.loadLabel(mPackageManager));
                intent.putExtra(EXTRA_PACKAGE, applicationInfo.packageName);
                intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(Arrays.asList(requestedPermissions)));
                startActivity(intent);
            }
        });
        // Opens the system app-details settings screen for the package. If starting it throws, a
        // toast reports the error instead.
        change_permission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.fromParts("package", applicationInfo.packageName, null));
                    startActivity(intent);
                } catch (Exception exception) {
                    com.renneza.module.myps.utils.Utility.ToastUtility.
                            show(getContext(), getString(R.string.error_permission_screen));
                }
            }
        });
    }

    /**
     * Lists stored timestamps in a dialog, one row per entry, each converted to the app's date
     * text.
     */
    private class ContentAdapter extends BaseAdapter implements ListAdapter {
        private Context context;
        private ArrayList<String> items;

        ContentAdapter(Context context, ArrayList<String> items) {
            this.context = context;
            this.items = items;
        }

        /**
         * An entry that does not parse as yyyyMMddHHmmss is shown exactly as stored.
         */
        private String transformDate(String date) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            try {
                date = DateUtility.dateToString(getContext(), simpleDateFormat.parse(date).getTime());
            } catch (ParseException ignored) {
            }

            return date;
        }

        @Override
        public int getCount() {
            // Caps the row count at 200, so with 350 entries only positions 0 to 199 are shown.
            if (items.size() > 200) {
                return 200;
            }
            return items.size();
        }

        @Override
        public String getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so rows are told apart only by their position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given. The time column stays hidden, and the
            // event text holds the formatted date.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.adapter_console_events, null);
            }

            TextView mTime = view.findViewById(R.id.mTime);
            TextView mEvent = view.findViewById(R.id.mEvent);

            mTime.setVisibility(View.GONE);
            mEvent.setText(transformDate(getItem(position)));
            return view;
        }
    }

    /**
     * Refreshing here rather than in onCreate updates the counts and the uninstall state after the
     * user returns from the uninstaller or another screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        setBlockedCount();
        enableUninstall();
    }

}
