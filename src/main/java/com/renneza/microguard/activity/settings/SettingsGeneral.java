/*
 * Builds the general settings screen: notification shortcuts, start on boot, device admin, app
 * language, version info and an uninstall action. onCreate runs one init method per section.
 * onResume resyncs the admin switch and language display, because those can change outside this
 * screen. Several rows forward taps to their switch through performClick, so the switch's listener
 * holds the logic. The uninstall action runs Uninstall, which undoes the admin setup in the
 * background and then opens the system uninstaller from the main thread.
 */
package com.renneza.microguard.activity.settings;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.R;
import com.renneza.microguard.TinyDB;
import com.renneza.microguard.activity.ActivityInApp;
import com.renneza.microguard.receiver.BootUpReceiver;
import com.renneza.microguard.service.BackgroundService;
import com.renneza.microguard.updater.Updater;
import com.renneza.microguard.utility.CustomDialog;
import com.renneza.microguard.utility.Utility;
import com.renneza.microguard.utility.adapter.LanguageListAdapter;
import com.renneza.microguard.utility.admin.Admin;
import com.renneza.microguard.utility.language.Language;
import com.renneza.microguard.utility.object.Notification;

import java.util.Locale;

public class SettingsGeneral extends CheckActivity {
    /**
     * Kept as a field so onResume can resync it after the user returns from the system admin
     * screen.
     */
    private SwitchMaterial mSwitchAdmin;
    private AppCompatImageView mFlag;
    private TextView mLanguageName;
    private Updater updater;

    /**
     * Languages offered in the picker, in display order; each Item pairs a locale with its flag
     * drawable.
     */
    private final LanguageListAdapter mLanguageListAdapter = new LanguageListAdapter(this,
            new LanguageListAdapter.Item[]{
                    new LanguageListAdapter.Item(Locale.ENGLISH, R.drawable.vector_flag_usa),
                    new LanguageListAdapter.Item(Locale.GERMAN, R.drawable.vector_flag_germany),
                    new LanguageListAdapter.Item(Locale.ITALIAN, R.drawable.vector_flag_italy),
                    new LanguageListAdapter.Item(new Locale("es"), R.drawable.vector_flag_spain),
                    new LanguageListAdapter.Item(new Locale("ru"), R.drawable.vector_flag_russia),
                    new LanguageListAdapter.Item(new Locale("cs"), R.drawable.vector_flag_czech)
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_general);
        Utility.ToolbarUtility.setup(this, getString(R.string.general));

        initNotifications();
        initStartup();
        initAdmin();
        initLanguage();
        initAppUpdate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag comes from the stored code (default "en"). The name is the language's display
        // name in that same language, capitalized, so "de" gives "Deutsch".
        mSwitchAdmin.setChecked(Admin.isActive(this));

        mFlag.setImageResource(Language.getFlag(tinyDB.getString("language", "en")));
        mLanguageName.setText(Utility.DeviceInfo.capitalize(new Locale(language.getLanguage())
                .getDisplayName(new Locale(language.getLanguage()))));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (updater != null) updater.cancel();
    }

    /**
     * Notification settings
     */
    private void initNotifications() {
        // Notification channels exist from API 26 (O), so this block and the switch block below
        // split the screen by SDK level.
        findViewById(R.id.notificationArea).setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? View.VISIBLE : View.GONE);
        findViewById(R.id.notifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the app's notification screen can't be opened, the app details screen is
                // tried, and then the main settings screen.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                        startActivity(intent);
                    }
                } catch (ActivityNotFoundException ignored) {
                    try {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored2) {
                        startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                    }
                }
            }
        });

        findViewById(R.id.widget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Opens a single channel whose id is the package name plus " Widget". If
                        // no screen handles it, the notifications row is clicked instead, reusing
                        // its fallbacks.
                        Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                        intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, getPackageName() + " Widget");
                        startActivity(intent);
                    }
                } catch (ActivityNotFoundException ignored) {
                    findViewById(R.id.notifications).performClick();
                }
            }
        });

        findViewById(R.id.notificationAreaOld).setVisibility(Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? View.VISIBLE : View.GONE);
        SwitchCompat switchNotificationOld = (SwitchCompat) findViewById(R.id.switchNotificationOld);
        findViewById(R.id.notificationOld).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Below O, tapping the row toggles the switch, which fires its change listener.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    switchNotificationOld.performClick();
            }
        });

        // Initial state is set before the listener is attached, so showing it doesn't rewrite the
        // stored value.
        switchNotificationOld.setChecked(Settings.isNotificationsEnabled(this));
        switchNotificationOld.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? View.GONE : View.VISIBLE);
        switchNotificationOld.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Despite its name the stored key holds the switch as it is: true while
                // notifications are enabled, as Settings.isNotificationsEnabled reads it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    tinyDB.putBoolean("disable_notification_new", isChecked);
            }
        });
    }

    /**
     * Boot on device startup
     */
    private void initStartup() {
        final ComponentName componentBoot = new ComponentName(this, BootUpReceiver.class);
        final SwitchMaterial switchDeviceBoot = (SwitchMaterial) findViewById(R.id.switchDeviceBoot);

        findViewById(R.id.deviceBoot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchDeviceBoot.performClick();
            }
        });
        // Set before the listener is attached, so the initial state neither rewrites the key nor
        // touches the receiver.
        switchDeviceBoot.setChecked(Settings.isBoot(SettingsGeneral.this));
        switchDeviceBoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                tinyDB.putBoolean("autorun_boot", isChecked);
                // Besides storing the choice, the switch enables or disables BootUpReceiver as a
                // component, so a disabled receiver gets no broadcasts at all. DONT_KILL_APP keeps
                // the running process alive across the change.
                getPackageManager().setComponentEnabledSetting(componentBoot, isChecked ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        });
    }

    /**
     * Admin feature
     */
    private void initAdmin() {
        mSwitchAdmin = (SwitchMaterial) findViewById(R.id.mSwitchAdmin);

        mSwitchAdmin.setChecked(Admin.isActive(this));
        // Pro users and isCG get the switch; everyone else sees the pro label instead.
        findViewById(R.id.proAdmin).setVisibility(hasPro || isCG ? View.GONE : View.VISIBLE);
        mSwitchAdmin.setVisibility(hasPro || isCG ? View.VISIBLE : View.GONE);
        findViewById(R.id.mAdmin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSwitchAdmin.performClick();
            }
        });
        // By the time this runs the switch has already toggled. If admin was active, removing it
        // matches the switch turning off. If it wasn't, the toggle to on is undone, because
        // activation only happens if the user accepts in the screen Admin.open starts; onResume
        // then shows the real state.
        mSwitchAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasPro || isCG) {
                    if (Admin.isActive(getContext())) {
                        Admin.getPolicyManager(getContext()).removeActiveAdmin(Admin.getAdmin(getContext()));
                        Toast.makeText(getContext(), getString(R.string.log_admin_removed), Toast.LENGTH_SHORT).show();
                    } else {
                        mSwitchAdmin.setChecked(false);
                        Admin.open(getContext());
                    }
                } else {
                    // Without pro the row still forwards taps here through performClick, even with
                    // the switch hidden.
                    startActivity(new Intent(getContext(), ActivityInApp.class));
                }
            }
        });

        // The uninstall row appears only when isCG is set, and it runs only after the user
        // confirms the warning.
        findViewById(R.id.mUninstallArea).setVisibility(isCG ? View.VISIBLE : View.GONE);
        findViewById(R.id.mUninstall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CustomDialog(getContext())
                        .setTitle(R.string.uninstall_title)
                        .setMessage(R.string.uninstall_warning)
                        .setPositiveButton(R.string.uninstall, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                new Uninstall(getContext()).execute();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
            }
        });
    }

    /**
     * Language settings
     */
    private void initLanguage() {
        mFlag = (AppCompatImageView) findViewById(R.id.mFlag);
        mLanguageName = (TextView) findViewById(R.id.mLanguageName);

        findViewById(R.id.language).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CustomDialog(getContext())
                        .setTitle(getString(R.string.dialog_language_title))
                        .addAdapter(mLanguageListAdapter, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                // Only the language code is compared and stored, so picking the
                                // current language just closes the dialog. A new language updates
                                // the app locale and restarts this activity so its text reloads.
                                String newLanguage = mLanguageListAdapter.getItem(i).getLocale().getLanguage();
                                if (!tinyDB.getString("language", "en").equals(newLanguage)) {
                                    tinyDB.putString("language", newLanguage);
                                    getApp().updateLocale();
                                    Utility.restartActivity(getContext());
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
    }

    /**
     * App update
     */
    private void initAppUpdate() {
        // The update section stays hidden; the version label shows the version name followed by
        // the version code in parentheses.
        findViewById(R.id.appUpdateArea).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.mVersion)).setText(String.format(getString(R.string.app_version), Utility.PackageUtils.getVersionName(this) + " (" + Utility.PackageUtils.getVersionCode(this) + ")"));
    }

    /**
     * Gives the anonymous listeners this activity, since inside them `this` is the listener.
     */
    private Context getContext() {
        return this;
    }

    /**
     * Undoes the app's device-admin setup off the main thread, then asks the system to uninstall
     * this package. The context must be an Activity, because it is cast to finish it.
     */
    private static class Uninstall extends AsyncTask<Void, Void, Void> {

        private Context context;

        private Uninstall(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The camera is turned back on first, while admin rights still allow it. A
                // NullPointerException here retries the same check on the main thread through the
                // system DevicePolicyManager.
                if (Admin.isActive(context)) Admin.getPolicyManager(context).setCameraDisabled(Admin.getAdmin(context), false);
            } catch (NullPointerException exception) {
                try {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                            if (devicePolicyManager.isAdminActive(Admin.getAdmin(context)))
                                devicePolicyManager.setCameraDisabled(Admin.getAdmin(context), false);
                        }
                    });
                } catch (Exception ignored) {

                }
            }
            // Stops the background service and drops the TinyDB entry keyed by the class name
            // "Build" before giving up admin rights.
            context.stopService(new Intent(context, BackgroundService.class));
            TinyDB tinyDB = new TinyDB(context);
            tinyDB.removeKey(Build.class.getSimpleName());
            // Admin must be removed before the uninstall request, because Android won't uninstall
            // a package that is an active device administrator.
            Admin.getPolicyManager(context).removeActiveAdmin(Admin.getAdmin(context));
            ((Activity) context).finish();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread once doInBackground returns. It clears this app's
            // notifications and starts the system uninstaller for its own package, asking for no
            // result back.
            Notification.cancelAll(context);

            Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, false);
            context.startActivity(intent);
        }
    }
}
