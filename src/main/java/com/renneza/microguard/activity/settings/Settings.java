/*
 * Holds the preference keys and option tables used across the app and offers static getters that
 * read them from TinyDB, applying defaults, platform checks and range checks; the same class is
 * also the configuration hub screen. Each getter builds a fresh TinyDB from the passed context, so
 * any component can call it without an activity instance. As an activity, onCreate wires the
 * category rows to their screens and shows the version, while onResume recomputes license and
 * subscription state and updates the edition labels.
 */
package com.renneza.microguard.activity.settings;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.R;
import com.renneza.microguard.TinyDB;
import com.renneza.microguard.activity.ActivityInApp;
import com.renneza.microguard.utility.Logfile;
import com.renneza.microguard.utility.Utility;
import com.renneza.module.myps.MYPS;
import com.renneza.module.myps.activity.MYPSLogin;
import com.renneza.module.myps.activity.MYPSMain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Settings extends CheckActivity {
    public static final String HELP_DEEPDETECTIVE = "help_deepdetective";
    public static final String HELP_PROTECTIONCONSOLE = "help_protectionconsole";
    public static final String HELP_WHITELIST = "help_whitelist";

    public static final String SAVE_KEY_PASSPROTECION = "Build";
    public static final String SAVE_KEY_THEME = "theme";
    public static final String SAVE_KEY_PROTECTIONMODE = "protection_mode";
    /**
     * Allowed report limits. getMaxReports accepts only these values, and SettingsLogging maps its
     * seek bar progress to an index in this array, so reordering or resizing it changes what each
     * slider position means and what the default index 3 (150) points to.
     */
    public static final Integer[] maxReports = {25, 50, 100, 150, 250, 500};
    public static final String SAVE_KEY_MAX_REPORTS = "max_reports";
    public static final String SAVE_KEY_STARTUP = "autorun_boot";
    public static final String SAVE_KEY_NOTIFICATIONS = "disable_notification_new";
    public static final String SAVE_KEY_LOGGING = "disable_logging";
    public static final String SAVE_KEY_APP_CERTIFICATE = "app_certificate";
    public static final String SAVE_KEY_FIRST_VERSION_CODE = "first_version_code";
    public static final String SAVE_KEY_SYSTEMAPPS = "system_apps2";
    public static final String SAVE_KEY_HINT_TRIAL = "hint_trial";
    public static final String SAVE_KEY_HINT_CANCEL = "hint_cancel_sub";
    public static final String SAVE_KEY_FAKE_APP = "self_fake_app";
    public static final String SAVE_KEY_CAM_WHITELISTED = "cam_whitelisted";
    public static final String SAVE_KEY_IGNOREALWAYS = "ignore_always";
    public static final String SAVE_KEY_DETECTED_TOTAL = "detected_overall";
    public static final String SAVE_KEY_DETECTED_LAST_DAYS = "detected_last_days";
    public static final String SAVE_KEY_WHITELISTEDAPPS = "whitelisted_apps";
    public static final String SAVE_KEY_AUTOTOGGLETIME = "savekey_autotoggletime";
    public static final String SAVE_KEY_FIRST_DD_ASK = "firstAsk";
    public static final String SAVE_KEY_STATISTICS = "savekey_statistics_new";
    public static final String SAVE_KEY_FIRSTLAUNCH = "firstLaunch";
    public static final String SAVE_KEY_HARDENED = "hardened_mode_enabled";
    public static final String SAVE_KEY_STEALTH = "stealth_mode_enabled";
    public static final String SAVE_KEY_SHOW_NON_SYSTEM = "show_non_system";
    public static final String SAVE_KEY_SHOW_SYSTEM = "show_system";
    public static final String SAVE_KEY_DDDELAY = "delay";
    public static final String SAVE_KEY_DDENABLED = "enable_deepdetective";
    public static final String SAVE_KEY_DDENABLED_LIVE = "enable_deepdetective_live";
    public static final String SAVE_KEY_DD_LIVE_FIRST_SCAN = "edeepdetective_live_first_scan";
    public static final String SAVE_KEY_DDENABLED_LIVE_SCHEDULER = "enable_deepdetective_live_scheduler";
    public static final String SAVE_KEY_DD_LIVE_TIME = "deepdetective_live_time";
    public static final String SAVE_KEY_FOUND_THREATS = "found_threats";
    /**
     * Allowed auto-protection times in milliseconds (300000 is five minutes, 3600000 one hour).
     * getAutoProtectionTime treats index 1 as the default and rejects any stored value that is not
     * in this array.
     */
    public static final Integer[] timesAutoProtection = {-1, 300000, 600000, 900000, 1800000, 3600000};
    public static final String SAVE_KEY_TRIAL = "trial";
    public static final String SAVE_KEY_SKU_LIST = "sku_list";

    public static final String DD_LIVE_SUBSCRIPTION = "dd_live_subscription";

    public static String getCurrentAppName() {
        return "mg_current_appname";
    }

    public static String getCurrentAppVersion() {
        return "mg_current_appversion";
    }

    public static boolean isBoot(Context context) {
        // The stored startup flag defaults to the result of hasPro, so until the user sets it
        // explicitly it follows the pro state.
        return new TinyDB(context).getBoolean(Settings.SAVE_KEY_STARTUP, hasPro(context));
    }

    public static boolean isNotificationsEnabled(Context context) {
        // From API 26 on, the stored notification preference is ignored and notifications always
        // count as on; only older releases read the saved flag, which defaults to true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return true;
        }
        return new TinyDB(context).getBoolean(SAVE_KEY_NOTIFICATIONS, true);
    }

    public static boolean isDeepDetectiveStdEnabled(Context context) {
        // Both conditions must hold: even with the flag saved as true, the standard mode reports
        // disabled while Utility.AppPermission.hasUsageStats returns false.
        return Utility.AppPermission.hasUsageStats(context) && new TinyDB(context).getBoolean(SAVE_KEY_DDENABLED, false);
    }

    public static boolean isDeepDetectiveLiveEnabled(Context context) {
        return new TinyDB(context).getBoolean(SAVE_KEY_DDENABLED_LIVE, false);
    }

    public static boolean isDeepDetectiveLiveSchedulerEnabled(Context context) {
        // From API 31 on, the scheduler counts as disabled whenever the system denies exact
        // alarms, whatever the stored flag says; otherwise the flag defaults to true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (!alarmManager.canScheduleExactAlarms()) {
                return false;
            }
        }
        return new TinyDB(context).getBoolean(SAVE_KEY_DDENABLED_LIVE_SCHEDULER, true);
    }

    public static boolean isWhitelistWithSystemApp(Context context) {
        return new TinyDB(context).getBoolean(SAVE_KEY_SYSTEMAPPS, false);
    }

    public static boolean isPassCodeSet(Context context) {
        // Only whether a string is stored under the key matters, not its content; a missing key
        // yields the null default and therefore false.
        return new TinyDB(context).getString(SAVE_KEY_PASSPROTECION, null) != null;
    }

    /**
     * A positive result is sticky: once detection succeeds the flag is saved, and later calls
     * return true without running the check again. If reading or detection throws, the last stored
     * flag is returned instead of the error propagating.
     */
    public static boolean isFakeApp(final Context context) {
        TinyDB tinyDB = new TinyDB(context);
        try {
            if (tinyDB.getBoolean(SAVE_KEY_FAKE_APP, false))
                return true;
            else if (Utility.Certificate.detect(context)) {
                tinyDB.putBoolean(SAVE_KEY_FAKE_APP, true);
                return true;
            } else
                return false;
        } catch (Throwable t) {
            return tinyDB.getBoolean(SAVE_KEY_FAKE_APP, false);
        }
    }

    public static boolean isHardenedMode(Context context) {
        return new TinyDB(context).getBoolean(SAVE_KEY_HARDENED, false);
    }

    public static boolean isStealthMode(Context context) {
        return new TinyDB(context).getBoolean(SAVE_KEY_STEALTH, false);
    }

    public static List<String> getIgnoredApps(Context context) {
        // Any exception while reading the stored list yields a new empty list, so callers can use
        // the result without null or error handling.
        try {
            return new TinyDB(context).getListString(Settings.SAVE_KEY_IGNOREALWAYS);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public static int getAutoProtectionTime(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        // Reads the saved time with 300000 as the default and then checks membership. A stored
        // value outside the table, such as 120000, is overwritten with 300000 and that is
        // returned, so callers only receive listed options.
        int savedTime = tinyDB.getInt(Settings.SAVE_KEY_AUTOTOGGLETIME, timesAutoProtection[1]);
        // timesAutoProtection is an Integer array, so asList yields a list of its elements and
        // contains compares the boxed savedTime by value.
        if (Arrays.asList(timesAutoProtection).contains(savedTime))
            return savedTime;
        // Better reset to default than throwing any value at all
        else {
            new TinyDB(context).putInt(Settings.SAVE_KEY_AUTOTOGGLETIME, timesAutoProtection[1]);
            return timesAutoProtection[1];
        }
    }

    public static int getMaxReports(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        // Same check as for the auto-protection time, with maxReports[3] (150) as the default: a
        // stored 75 is replaced by 150, saved back and returned.
        int savedReports = tinyDB.getInt(Settings.SAVE_KEY_MAX_REPORTS, maxReports[3]);
        if (Arrays.asList(maxReports).contains(savedReports))
            return savedReports;
        // Better reset to default than throwing any value at all
        else {
            new TinyDB(context).putInt(Settings.SAVE_KEY_MAX_REPORTS, maxReports[3]);
            return maxReports[3];
        }
    }

    public static int getCurrentTheme(Context context) {
        // Ignores the context and any stored theme and returns 1 in every case.
        return 1;
    }

    public static int getProtectionMode(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getInt(SAVE_KEY_PROTECTIONMODE, 0);
    }

    public static String getSaveKeyProtection() {
        return "micDisabled";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        applyInsetsWithInitialPadding(findViewById(android.R.id.content));
        Utility.ToolbarUtility.setup(this, getString(R.string.sidebar_menu_title_configuration));

        // MYPS button (Login/Setup)
        findViewById(R.id.myPS).setOnClickListener(view -> {
            // The check runs on each click, so it follows login changes made elsewhere:
            // authenticated users open MYPSMain, all others MYPSLogin.
            if (MYPS.isAuthenticated(this)) {
                startActivity(true, new Intent(Settings.this, MYPSMain.class));
            } else {
                startActivity(true, new Intent(Settings.this, MYPSLogin.class));
            }
        });
        // The listener passed here opens MYPSLogin with mode_auth set to true; when wasLoggedIn
        // returns true, the refresh-login message is also written to the log file.
        if (MYPS.wasLoggedIn(this, false, (dialog, which) -> {
            startActivity(true, new Intent(Settings.this, MYPSLogin.class).putExtra("mode_auth", true));
        }, null)) {
            Logfile.write(this, getString(R.string.myps_refresh_login));
        }

        // Categories
        findViewById(R.id.inApp).setOnClickListener(view -> startActivity(true, new Intent(Settings.this, ActivityInApp.class)));
        findViewById(R.id.general).setOnClickListener(view -> startActivity(true, new Intent(Settings.this, SettingsGeneral.class)));
        findViewById(R.id.protection).setOnClickListener(view -> startActivity(true, new Intent(Settings.this, SettingsProtection.class)));
        findViewById(R.id.logging).setOnClickListener(view -> startActivity(true, new Intent(Settings.this, SettingsLogging.class)));
        // Opens the same screen as the inApp row, but with the manageMode extra set to true.
        findViewById(R.id.manageSub).setOnClickListener(view -> startActivity(true, new Intent(Settings.this, ActivityInApp.class).putExtra("manageMode", true)));
        findViewById(R.id.support).setOnClickListener(view -> startActivity(true, new Intent(Settings.this, SettingsSupport.class)));

        // Version
        TextView version = findViewById(R.id.version);
        // Produces text such as v1.2 (34): the version name, then the version code in parentheses.
        version.setText(String.format("v%s (%s)", Utility.PackageUtils.getVersionName(this), Utility.PackageUtils.getVersionCode(this)));

        TextView build = findViewById(R.id.build);
        build.setText("Google Play version");
    }

    @Override
    protected void onResume() {
        // Runs each time the screen returns to the foreground, so license, subscription and login
        // changes made in screens launched from here are shown without recreating the activity.
        super.onResume();

        ((ImageView) findViewById(R.id.arrowMyPS)).setImageResource(MYPS.isAuthenticated(this) ? R.drawable.vector_link : R.drawable.vector_unlink);

        TextView current_app = findViewById(R.id.current_app);
        current_app.setText(String.format(" %s ", getString(R.string.app_name)));

        hasLicense = MYPS.isLicenseActive(this);
        // An active MYPS license counts as a subscription even when hasSubscription(this) would
        // return false; for that reason the license is read first.
        hasSubscription = hasLicense || hasSubscription(this);

        TextView edition = findViewById(R.id.edition);
        TextView current_version = findViewById(R.id.current_version);

        if (hasSubscription) {
            current_version.setText(isLifeTime(this) ? "LIFETIME" : "PRO");
            current_version.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));

            edition.setText(String.format("%s Edition", "Professional"));

            findViewById(R.id.inAppArea).setVisibility(View.GONE);
            // The manage row stays visible only when the PRO state does not come from an active
            // MYPS license.
            findViewById(R.id.manageSubArea).setVisibility(hasLicense ? View.GONE : View.VISIBLE);
        } else {
            // Without a subscription, the badge and edition still show PRO when the inherited
            // hasPro flag is set, but the purchase row stays visible and the manage row is hidden.
            current_version.setText(!hasPro ? "FREE" : "PRO");
            current_version.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));

            edition.setText(String.format("%s Edition", !hasPro ? "FREE" : "Professional"));

            findViewById(R.id.inAppArea).setVisibility(View.VISIBLE);
            findViewById(R.id.manageSubArea).setVisibility(View.GONE);
        }
    }
}
