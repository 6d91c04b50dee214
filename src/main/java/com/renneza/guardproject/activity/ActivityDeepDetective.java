/*
 * Drives the Deep Detective settings screen. It has a standard switch that needs usage-access
 * permission and a live switch, available with a subscription, that opens a weekly schedule of
 * days and a time. Choices go into tinyDB under fixed keys. Schedule edits are kept in
 * liveTimeObject; scheduleJob writes them as the "deepdetective_live_time" object, and createJob
 * reads them back to set one AlarmManager alarm for the next chosen day, using LiveTime.addDays to
 * count the days from now. The askingDeepDetective flag links the permission dialog to onResume,
 * which checks the grant after the user returns from system settings.
 */
package com.renneza.guardproject.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renneza.deepdetective.Listener;
import com.renneza.deepdetective.cloud.Cloud;
import com.renneza.deepdetective.database.Database;
import com.renneza.microguard.CheckActivity;
import com.renneza.guardproject.R;
import com.renneza.microguard.TinyDB;
import com.renneza.microguard.activity.ActivityInApp;
import com.renneza.microguard.activity.settings.Settings;
import com.renneza.microguard.utility.CustomDialog;
import com.renneza.microguard.utility.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ActivityDeepDetective extends CheckActivity {

    /**
     * Both switches are found in the setup methods, and onResume reads switchDeepDetectiveStd, so
     * onCreate must run setupDeepDetectiveStd before the activity resumes.
     */
    private SwitchCompat switchDeepDetectiveStd, switchDeepDetectiveLive;
    /**
     * Read from the system setting in setupDeepDetectiveLive; it decides both the text built by
     * setScheduleTime and the picker's 24-hour mode.
     */
    private boolean format24 = false;
    /**
     * Working copy of the schedule edited by the day buttons and the time picker; it reaches
     * storage only through scheduleJob.
     */
    private LiveTime liveTimeObject;
    /**
     * Set just before sending the user to usage-access settings, so onResume checks the result
     * once; cleared there, and also when opening settings fails.
     */
    private boolean askingDeepDetective = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deepdetective);

        Utility.ToolbarUtility.setup(this, "Deep Detective™");
        Utility.ScrollHelper.setup(this, false);

        setupDeepDetectiveStd();
        setupDeepDetectiveLive();
        setupDescription();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Permission may have been revoked while away; unchecking fires the change listener with
        // false, which also stores false under enable_deepdetective.
        if (!Utility.AppPermission.hasUsageStats(this)) {
            switchDeepDetectiveStd.setChecked(false);
        }

        // Runs only after askDDPermission sent the user out. Checking the switch re-enters its
        // listener, which now sees the grant and stores true; without the grant the dialog is
        // shown again.
        if (askingDeepDetective) {
            askingDeepDetective = false;
            if (Utility.AppPermission.hasUsageStats(this)) {
                switchDeepDetectiveStd.setChecked(true);
                Toast.makeText(this, getString(R.string.deepDetectiveStd_permissionSet),
                        Toast.LENGTH_LONG).show();
            } else {
                askDDPermission();
            }
        }

    }

    private void setupDeepDetectiveStd() {
        TextView description = findViewById(R.id.desc_dd_lite);

        RelativeLayout ddStdLayout = findViewById(R.id.dd_std);
        switchDeepDetectiveStd = findViewById(R.id.switchDD);
        description.setVisibility(hasPro ? View.GONE : View.VISIBLE);
        // Set before the listener is attached, so restoring the saved state writes nothing back.
        switchDeepDetectiveStd.setChecked(Settings.isDeepDetectiveStdEnabled(this));
        ddStdLayout.setOnClickListener(view -> switchDeepDetectiveStd.performClick());
        // Turning on without usage access reverts the switch; that revert calls this listener
        // again with false, which stores false, and then the dialog asks for the permission.
        switchDeepDetectiveStd.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked && !Utility.AppPermission.hasUsageStats(getContext())) {
                switchDeepDetectiveStd.setChecked(false);
                askDDPermission();
            } else {
                tinyDB.putBoolean("enable_deepdetective", isChecked);
            }
        });
    }

    private void setupDeepDetectiveLive() {
        final Button monday = findViewById(R.id.monday);
        final Button tuesday = findViewById(R.id.tuesday);
        final Button wednesday = findViewById(R.id.wednesday);
        final Button thursday = findViewById(R.id.thursday);
        final Button friday = findViewById(R.id.friday);
        final Button saturday = findViewById(R.id.saturday);
        final Button sunday = findViewById(R.id.sunday);

        final Button updateButton = findViewById(R.id.mButtonUpdateSignature);
        final TextView mScheduledTime = findViewById(R.id.mTime);
        final TextView lastUpdateTime = findViewById(R.id.last_update);
        final TextView currentSignatureVersion = findViewById(R.id.signature);

        final LinearLayout deepDetectiveLiveArea = findViewById(R.id.ddLiveSettings);
        RelativeLayout ddLiveLayout = findViewById(R.id.dd_live);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        switchDeepDetectiveLive = findViewById(R.id.mSwitchDDLive);
        // Shows on only with both a subscription and the stored setting, so a stored true without
        // a subscription shows off.
        switchDeepDetectiveLive.setChecked(hasSubscription && Settings.isDeepDetectiveLiveEnabled(this));

        currentSignatureVersion.setText(Database.getVersion(this));
        lastUpdateTime.setText(Utility.DateUtility.dateToString(this, Database.getLastCheck(this)));

        // Manual signature check. The last-check text is refreshed on both outcomes, while the
        // version text changes only on success.
        updateButton.setOnClickListener(view -> {
            Toast.makeText(getContext(), getString(R.string.scaning_for_updates), Toast.LENGTH_SHORT).show();
            // Inside this anonymous listener, this means the listener object, hence getContext()
            // to reach the activity.
            Cloud.loadEntries(getContext(), true, new Listener.CloudResponse() {

                @Override
                public void onSuccess(String signature, boolean hasUpdate) {
                    currentSignatureVersion.setText(signature);
                    lastUpdateTime.setText(Utility.DateUtility.dateToString(getContext(), Database.getLastCheck(getContext())));
                    Toast.makeText(getContext(), getString(hasUpdate ? R.string.success_dd_live_signature_update :
                            R.string.no_dd_live_signature_update), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError() {
                    lastUpdateTime.setText(Utility.DateUtility.dateToString(getContext(), Database.getLastCheck(getContext())));
                    Toast.makeText(getContext(), getString(R.string.error_signature), Toast.LENGTH_SHORT).show();
                }
            });
        });

        // format24 must be read before setScheduleTime, which formats with it.
        liveTimeObject = getLiveTime(this);
        format24 = DateFormat.is24HourFormat(this);
        setScheduleTime(mScheduledTime, liveTimeObject.hourOfDay, liveTimeObject.minute);

        // Accent colour marks a selected day, the plain text colour an unselected one.
        monday.setTextColor(Utility.getColorAttribute(ActivityDeepDetective.this, liveTimeObject.mon ? R.attr.colorAccent : R.attr.textColor));
        tuesday.setTextColor(Utility.getColorAttribute(ActivityDeepDetective.this, liveTimeObject.tue ? R.attr.colorAccent : R.attr.textColor));
        wednesday.setTextColor(Utility.getColorAttribute(ActivityDeepDetective.this, liveTimeObject.wed ? R.attr.colorAccent : R.attr.textColor));
        thursday.setTextColor(Utility.getColorAttribute(ActivityDeepDetective.this, liveTimeObject.thu ? R.attr.colorAccent : R.attr.textColor));
        friday.setTextColor(Utility.getColorAttribute(ActivityDeepDetective.this, liveTimeObject.fri ? R.attr.colorAccent : R.attr.textColor));
        saturday.setTextColor(Utility.getColorAttribute(ActivityDeepDetective.this, liveTimeObject.sat ? R.attr.colorAccent : R.attr.textColor));
        sunday.setTextColor(Utility.getColorAttribute(ActivityDeepDetective.this, liveTimeObject.sun ? R.attr.colorAccent : R.attr.textColor));

        // Each day button flips its flag, recolours itself and calls scheduleJob, which saves the
        // schedule and sets the alarm again.
        monday.setOnClickListener(view -> {
            liveTimeObject.mon = !liveTimeObject.mon;
            monday.setTextColor(Utility.getColorAttribute(getContext(),
                    liveTimeObject.mon ? R.attr.colorAccent : R.attr.textColor));
            scheduleJob();
        });

        tuesday.setOnClickListener(view -> {
            liveTimeObject.tue = !liveTimeObject.tue;
            tuesday.setTextColor(Utility.getColorAttribute(getContext(),
                    liveTimeObject.tue ? R.attr.colorAccent : R.attr.textColor));
            scheduleJob();
        });

        wednesday.setOnClickListener(view -> {
            liveTimeObject.wed = !liveTimeObject.wed;
            wednesday.setTextColor(Utility.getColorAttribute(getContext(),
                    liveTimeObject.wed ? R.attr.colorAccent : R.attr.textColor));
            scheduleJob();
        });

        thursday.setOnClickListener(view -> {
            liveTimeObject.thu = !liveTimeObject.thu;
            thursday.setTextColor(Utility.getColorAttribute(getContext(),
                    liveTimeObject.thu ? R.attr.colorAccent : R.attr.textColor));
            scheduleJob();
        });

        friday.setOnClickListener(view -> {
            liveTimeObject.fri = !liveTimeObject.fri;
            friday.setTextColor(Utility.getColorAttribute(getContext(),
                    liveTimeObject.fri ? R.attr.colorAccent : R.attr.textColor));
            scheduleJob();
        });

        saturday.setOnClickListener(view -> {
            liveTimeObject.sat = !liveTimeObject.sat;
            saturday.setTextColor(Utility.getColorAttribute(getContext(),
                    liveTimeObject.sat ? R.attr.colorAccent : R.attr.textColor));
            scheduleJob();
        });

        sunday.setOnClickListener(view -> {
            liveTimeObject.sun = !liveTimeObject.sun;
            sunday.setTextColor(Utility.getColorAttribute(getContext(),
                    liveTimeObject.sun ? R.attr.colorAccent : R.attr.textColor));
            scheduleJob();
        });

        // The schedule area shows only while the live switch is on; without a subscription the
        // switch is hidden and the pro notice shows instead.
        deepDetectiveLiveArea.setVisibility(switchDeepDetectiveLive.isChecked() ? View.VISIBLE : View.GONE);
        switchDeepDetectiveLive.setVisibility(hasSubscription ? View.VISIBLE : View.GONE);
        findViewById(R.id.proDeepDetective).setVisibility(!hasSubscription ? View.VISIBLE : View.GONE);
        ddLiveLayout.setOnClickListener(view -> switchDeepDetectiveLive.performClick());

        // An OnClickListener runs after the switch has toggled, so isChecked() here is the new
        // state.
        switchDeepDetectiveLive.setOnClickListener(view -> {
            if (hasSubscription) {
                try {
                    // Turning on while the stored version is "dd-live-0" starts a signature load
                    // whose success only updates the version text; its errors and any exception
                    // here are ignored so the toggle still completes.
                    if (switchDeepDetectiveLive.isChecked() && Database.getVersion(ActivityDeepDetective.this).equals("dd-live-0")) {
                        Toast.makeText(getContext(), getString(R.string.scaning_for_updates), Toast.LENGTH_SHORT).show();
                        Cloud.loadEntries(getContext(), false, true, false, new Listener.CloudResponse() {
                            @Override
                            public void onSuccess(String signature, boolean hasUpdate) {
                                currentSignatureVersion.setText(signature);
                            }

                            @Override
                            public void onError() {
                            }
                        });
                    }
                } catch (Exception ignored) {
                }

                // Store the state, show or hide the schedule, then send the registerUpdates
                // broadcast within this process; an alarm is set only when switching on.
                tinyDB.putBoolean("enable_deepdetective_live", switchDeepDetectiveLive.isChecked());
                deepDetectiveLiveArea.setVisibility(!switchDeepDetectiveLive.isChecked() ? View.GONE : View.VISIBLE);
                broadcastManager.sendBroadcast(new Intent(Utility.IntentFilter.registerUpdates(getContext())));

                if (switchDeepDetectiveLive.isChecked())
                    scheduleJob();
            } else {
                // Without a subscription a click opens ActivityInApp instead of changing any
                // setting.
                startActivity(new Intent(getContext(), ActivityInApp.class));
            }
        });

        // A picked time updates the label and the working copy, then scheduleJob persists it and
        // sets the alarm.
        TimePickerDialog.OnTimeSetListener listener = (view, hourOfDay , minute) -> {
            setScheduleTime(mScheduledTime, hourOfDay, minute);

            liveTimeObject.hourOfDay = hourOfDay;
            liveTimeObject.minute = minute;

            scheduleJob();
        };

        // Ignored without a subscription. Dark mode uses the AppTheme_Settings_TimePickerDialog
        // style; both dialogs start at the current schedule time and follow format24.
        mScheduledTime.setOnClickListener(view -> {
            if (hasSubscription) {
                if (!isDarkMode) {
                    new TimePickerDialog(getContext(), listener, liveTimeObject.hourOfDay, liveTimeObject.minute, format24).show();
                } else {
                    new TimePickerDialog(getContext(), R.style.AppTheme_Settings_TimePickerDialog, listener,
                            liveTimeObject.hourOfDay, liveTimeObject.minute, format24).show();
                }
            }
        });
    }

    private void setScheduleTime(TextView mView, int hourOfDay, int minute) {
        // In 12-hour mode the hour is taken modulo 12 and a suffix is added, so 15:05 shows as
        // "03:05 PM"; noon and midnight show as 12.
        mView.setText(String.format(Locale.getDefault(), "%02d:%02d", format24 ? hourOfDay : (hourOfDay % 12 == 0 ? 12 : hourOfDay % 12), minute) +
                (format24 ? "" : (hourOfDay >= 12 ? " PM" : " AM")));
    }

    /**
     * Static so createJob can use it with any Context. If the lookup throws NullPointerException,
     * it falls back to 03:00 with only Tuesday selected, since the constructor takes the days
     * Monday first.
     */
    private static LiveTime getLiveTime(Context context) {
        LiveTime time;
        try {
            time = (LiveTime) new TinyDB(context).getObject("deepdetective_live_time", LiveTime.class);
        } catch (NullPointerException ignored) {
            time = new LiveTime(3, 0, false,
                    true, false, false, false,
                    false, false);
        }
        return time;
    }

    private void setupDescription() {
        final TextView title = findViewById(R.id.title);
        final TextView description = findViewById(R.id.description);

        title.setText("Deep Detective™");
        description.setText(getString(R.string.dialog_deepDetectiveStd_desc));

        // The hint stays visible until its close button stores help_deepdetective as true; after
        // that it starts hidden.
        findViewById(R.id.mHint).setVisibility(tinyDB.getBoolean("help_deepdetective", false) ? View.GONE : View.VISIBLE);
        findViewById(R.id.hintClose).setOnClickListener(view -> {
            tinyDB.putBoolean("help_deepdetective", true);
            Utility.AnimUtility.collapse(findViewById(R.id.mHint));
        });
    }

    /**
     * Order matters: createJob reads the schedule back from tinyDB, not from liveTimeObject, so it
     * must be saved first.
     */
    public void scheduleJob() {
        tinyDB.putObject("deepdetective_live_time", liveTimeObject);

        createJob(this);
    }

    /**
     * Sets an alarm only when subscribed and live is enabled, and sets none when no weekday is
     * chosen, since addDays then returns -1.
     */
    public static void createJob(Context context) {
        if (ActivityDeepDetective.hasSubscription(context)
                && Settings.isDeepDetectiveLiveEnabled(context)) {
            try {
                final LiveTime liveTime = getLiveTime(context);
                // Example: on Wednesday at 10:00 with only Monday chosen, diff is 5, giving next
                // Monday at the saved time.
                int diff = liveTime.addDays();
                if (diff >= 0) {
                    Calendar cur_cal = Calendar.getInstance();
                    cur_cal.setTimeInMillis(System.currentTimeMillis());

                    // Adding to DAY_OF_WEEK moves the date forward by whole days, across week
                    // ends; hour, minute and second are then set to the schedule time.
                    cur_cal.add(Calendar.DAY_OF_WEEK, diff);
                    cur_cal.set(Calendar.HOUR_OF_DAY, liveTime.hourOfDay);
                    cur_cal.set(Calendar.MINUTE, liveTime.minute);
                    cur_cal.set(Calendar.SECOND, 0);

                    // Request code 0 with the same intent gives a matching PendingIntent, so each
                    // call replaces the earlier alarm instead of adding another.
                    Intent intent = new Intent(Utility.IntentFilter.deepDetectiveScan(context));
                    final AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);

                    // setAndAllowWhileIdle and FLAG_IMMUTABLE exist from API 23; older devices use
                    // plain set with no flags.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cur_cal.getTimeInMillis(),
                                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
                    else
                        alarmManager.set(AlarmManager.RTC_WAKEUP, cur_cal.getTimeInMillis(),
                                PendingIntent.getBroadcast(context, 0, intent, 0));
                }
            } catch (NullPointerException ignored) {
            }
        }
    }

    /**
     * The positive button sets askingDeepDetective before opening the system usage-access screen;
     * if no activity can open it, the flag is cleared and an error toast is shown.
     */
    private void askDDPermission() {
        new CustomDialog(this)
                .setTitle(R.string.dialog_deepDetectiveStd_title)
                .setMessage(R.string.dialog_deepDetectiveStd_desc)
                .setPositiveButton(R.string.permit, (dialog, which) -> {
                    try {
                        askingDeepDetective = true;
                        startActivity(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS));
                    } catch (Exception e) {
                        askingDeepDetective = false;
                        Toast.makeText(getContext(), getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Gives the activity as a Context, including inside anonymous classes where this is the inner
     * object.
     */
    private Context getContext() {
        return this;
    }

    /**
     * Schedule stored under deepdetective_live_time: time of day in 24-hour form and one flag per
     * weekday. The fields are private, but the outer class reads and writes them directly.
     */
    private static
    class LiveTime {
        private int hourOfDay, minute;
        private boolean mon, tue, wed, thu, fri, sat, sun;

        private LiveTime(int hourOfDay, int minute,
                         boolean mon, boolean tue, boolean wed,
                         boolean thu, boolean fri, boolean sat, boolean sun) {
            this.hourOfDay = hourOfDay;
            this.minute = minute;

            this.mon = mon;
            this.tue = tue;
            this.wed = wed;
            this.thu = thu;
            this.fri = fri;
            this.sat = sat;
            this.sun = sun;
        }

        /**
         * Returns how many days from today the next run falls, from 0 to 7, or -1 when no day is
         * selected.
         */
        private int addDays() {
            // Sunday first, so each index equals Calendar.DAY_OF_WEEK minus 1, as SUNDAY is 1.
            final List<Boolean> days = new ArrayList<>(Arrays.asList(sun, mon, tue,
                    wed, thu, fri, sat));
            if (!days.contains(true))
                return -1;

            Calendar cur_cal = Calendar.getInstance();
            cur_cal.setTimeInMillis(System.currentTimeMillis());

            // True when the scheduled time today is at or before now, for example 03:00 against a
            // current 03:00 or 10:00, and then today cannot be used; at 02:59 it is false.
            boolean tomorrow = hourOfDay <= cur_cal.get(Calendar.HOUR_OF_DAY) && (hourOfDay != cur_cal.get(Calendar.HOUR_OF_DAY) || minute <= cur_cal.get(Calendar.MINUTE));
            int today = cur_cal.get(Calendar.DAY_OF_WEEK) - 1;
            // Rotates the week to start at today, so an index here is a day count from today; on
            // Wednesday, where today is 3, it reads Wed, Thu, Fri, Sat, Sun, Mon, Tue.
            final List<Boolean> daysFromToday = new ArrayList<>();
            for (int i = today; i < days.size(); i++)
                daysFromToday.add(days.get(i));
            for (int i = 0; i < today; i++)
                daysFromToday.add(days.get(i));
            // Skips index 0, today, when today's time has already passed.
            for (int i = tomorrow ? 1 : 0; i < daysFromToday.size(); i++)
                if (daysFromToday.get(i))
                    return i;
            // Reached only when today is the sole selected day and its time has passed, so the run
            // moves one week ahead.
            return 7;
        }
    }
}
