/*
 * Settings screen for two background monitoring features: a standard one that needs usage-access
 * permission, and a subscription-only live one with signature updates and a weekly scheduled scan.
 * onCreate builds the standard section and then the live section; onResume syncs the standard
 * switch with the usage-access permission and finishes a request started by askDDPermission. The
 * live section edits the LiveTime held in liveTimeObject. Every day toggle, time change or switch
 * change goes through scheduleJob, which saves the schedule in TinyDB and then either arms one
 * alarm through createJob or removes it through cancelJob. createJob and cancelJob are static and
 * need only a Context, because they read the saved schedule and settings rather than activity
 * fields.
 */
package com.renneza.microguard.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.Observer;
import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkInfo;

import com.renneza.deepdetective.DeepDetective;
import com.renneza.deepdetective.cloud.DownloadSignWorker;
import com.renneza.deepdetective.database.Database;
import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.R;
import com.renneza.microguard.TinyDB;
import com.renneza.microguard.activity.settings.Settings;
import com.renneza.microguard.utility.CustomDialog;
import com.renneza.microguard.utility.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ActivityDeepDetective extends CheckActivity {

    /**
     * Set in setupDeepDetectiveLive from the system 24-hour setting before the first
     * setScheduleTime call; it also picks the time picker mode.
     */
    private boolean format24 = false;

    private SwitchCompat switchDeepDetectiveStd;
    /**
     * Raised just before the usage-access settings screen opens, so onResume can tell that the
     * user is coming back from it and then either turn the switch on or ask again.
     */
    private boolean askingDeepDetective = false;
    /**
     * Created in onCreate before setupDeepDetectiveStd runs, because showMissingPermission reads
     * it on API 33 and later.
     */
    private Utility.AppPermission appPermission;

    /**
     * In-memory schedule that the day buttons and time picker change. createJob reads the stored
     * copy, not this field, so scheduleJob must save it first.
     */
    private LiveTime liveTimeObject;

    private SwitchCompat switchDeepDetectiveLive, switchDeepDetectiveLive_Scheduler;

    private LinearLayout missing_notification_permission;

    /**
     * If the settings screen cannot be opened, the flag is lowered again so that onResume does not
     * treat the next resume as the user's answer.
     */
    private void askDDPermission() {
        new CustomDialog(getContext()).setTitle(R.string.dialog_deepDetectiveStd_title).setMessage(R.string.dialog_deepDetectiveStd_desc).setPositiveButton(R.string.permit, (dialogInterface, i) -> {
            try {
                askingDeepDetective = true;
                startActivity(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS));
            } catch (Exception ex) {
                askingDeepDetective = false;
                com.renneza.module.myps.utils.Utility.ToastUtility.show(getContext(), getString(R.string.error_occurred));
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Builds the same action and package as createJob so the PendingIntent matches the armed one.
     * Request code 0 is cancelled and its PendingIntent is dropped; request code 10, the code
     * createJob uses, is then cancelled separately.
     */
    public static void cancelJob(Context context) {
        Intent intent = new Intent(Utility.IntentFilter.deepDetectiveScan(context));
        intent.setPackage(context.getPackageName());

        int flags = PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();

        try {
            // Request code 10 matches every alarm createJob sets; failures here are only logged.
            PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 10, intent, flags);
            alarmManager.cancel(pendingIntent2);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Does nothing without a subscription or with the scheduler setting off. Otherwise it sets a
     * single one-shot alarm at the stored hour and minute, with seconds and milliseconds zeroed,
     * on the next selected day.
     */
    public static void createJob(Context context) {
        if (hasSubscription(context)) {
            if (Settings.isDeepDetectiveLiveSchedulerEnabled(context)) {
                try {
                    LiveTime liveTime = getLiveTime(context);
                    // -1 means no day is selected, so no alarm is set. Example: it is Wednesday
                    // 15:00, the time is 14:30 and only Wednesday is selected, so this returns 7
                    // and the alarm lands on next Wednesday.
                    int dayOfWeek = liveTime.addDays();
                    if (dayOfWeek >= 0) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(System.currentTimeMillis());
                        // Adding to DAY_OF_WEEK moves the date forward by that many days, so the
                        // result can cross into the next week or month.
                        calendar.add(Calendar.DAY_OF_WEEK, dayOfWeek);
                        calendar.set(Calendar.HOUR_OF_DAY, liveTime.hourOfDay);
                        calendar.set(Calendar.MINUTE, liveTime.minute);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);

                        Intent intent = new Intent(Utility.IntentFilter.deepDetectiveScan(context));
                        intent.setPackage(context.getPackageName());
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        try {
                            // From API 23 the exact, allow-while-idle alarm lets the scan fire
                            // during Doze. Every branch uses the same intent and request code, so
                            // a new alarm replaces the one set before.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), PendingIntent.getBroadcast(context, 10, intent, PendingIntent.FLAG_IMMUTABLE));
                            else
                                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), PendingIntent.getBroadcast(context, 10, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                        } catch (SecurityException exc) {
                            // Used when exact alarms are refused; this inexact alarm may fire
                            // later than the chosen minute.
                            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), PendingIntent.getBroadcast(context, 10, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                        }
                    }
                } catch (NullPointerException ignored) {
                }
            }
        }
    }

    private Context getContext() {
        return this;
    }

    /**
     * If reading the stored schedule throws a NullPointerException, the default is 14:30 on
     * Tuesday and Friday, following the constructor's mon-to-sun argument order.
     */
    private static LiveTime getLiveTime(Context context) {
        try {
            return (LiveTime) new TinyDB(context).getObject("deepdetective_live_time", LiveTime.class);
        } catch (NullPointerException ex) {
            return new LiveTime(14, 30, false, true, false, false, true, false, false);
        }
    }

    private void setScheduleTime(TextView textView, int hour, int minute) {
        // In 12-hour mode the hour is taken mod 12, so 14:30 shows as "02:30 PM"; noon and
        // midnight show as 12.
        textView.setText((String.format(Locale.getDefault(), "%02d:%02d", (format24 ? hour : hour % 12 == 0 ? 12 : hour % 12), minute) + (format24 ? "" : hour >= 12 ? " PM" : " AM")));
    }

    /**
     * The live switch is checked only with a subscription and the setting enabled. The scheduler
     * switch reflects its own setting whatever the subscription state.
     */
    private void setupDeepDetectiveLive() {
        Button mon, tue, wed, thu, fri, sat, sun;
        Button mButtonUpdateSignature;
        TextView mScheduledTime;
        TextView last_update;
        TextView signature;
        mon = findViewById(R.id.monday);
        tue = findViewById(R.id.tuesday);
        wed = findViewById(R.id.wednesday);
        thu = findViewById(R.id.thursday);
        fri = findViewById(R.id.friday);
        sat = findViewById(R.id.saturday);
        sun = findViewById(R.id.sunday);
        mButtonUpdateSignature = findViewById(R.id.mButtonUpdateSignature);
        mScheduledTime = findViewById(R.id.mTime);
        last_update = findViewById(R.id.last_update);
        signature = findViewById(R.id.signature);
        LinearLayout ddLiveSettings = findViewById(R.id.ddLiveSettings);
        RelativeLayout dd_live = findViewById(R.id.dd_live);
        switchDeepDetectiveLive = findViewById(R.id.mSwitchDDLive);
        switchDeepDetectiveLive.setChecked(hasSubscription && Settings.isDeepDetectiveLiveEnabled(this));

        switchDeepDetectiveLive_Scheduler = findViewById(R.id.switchDD_scheduler);
        switchDeepDetectiveLive_Scheduler.setChecked(Settings.isDeepDetectiveLiveSchedulerEnabled(this));

        try {
            // The observer is tied to this activity's lifecycle. If getting WorkManager throws,
            // the screen still works, but update results are not reported.
            DeepDetective.getInstance().getWorkManager().getWorkInfosByTagLiveData("tag-signature-check").observe(this, new Observer<List<WorkInfo>>() {
                // Kept across updates so the result is only reported after a run was seen
                private boolean workerWasRunning = false;

                @Override
                public void onChanged(List<WorkInfo> workInfos) {
                    // Entries are scanned in order. The first finished entry is handled and ends
                    // the scan. The first entry that is neither finished nor ENQUEUED marks a run
                    // and disables the button. ENQUEUED entries are skipped.
                    for (WorkInfo info : workInfos) {
                        if (info == null) continue;
                        if (info.getState().isFinished()) {
                            // A finished state seen without a run or a tap in between is ignored,
                            // so an old result does not toast when the screen opens. A tap leaves
                            // the button disabled, so a run that ended unseen still reports here.
                            if (workerWasRunning || !mButtonUpdateSignature.isEnabled()) {
                                workerWasRunning = false;
                                // The worker's output flag chooses between the toast for a new
                                // signature version and the toast for no change.
                                boolean dbVersionChanged = info.getOutputData().getBoolean("db_version_changed", false);
                                if (info.getState() == WorkInfo.State.SUCCEEDED) {
                                    signature.setText(Database.getVersion(ActivityDeepDetective.this));
                                    last_update.setText(Utility.DateUtility.dateToString(getContext(), Database.getLastCheck(getContext())));
                                    com.renneza.module.myps.utils.Utility.ToastUtility.show(getContext(), getString(dbVersionChanged ? R.string.success_dd_live_signature_update : R.string.no_dd_live_signature_update));
                                } else {
                                    last_update.setText(Utility.DateUtility.dateToString(getContext(), Database.getLastCheck(getContext())));
                                    com.renneza.module.myps.utils.Utility.ToastUtility.show(getContext(), getString(R.string.error_signature));
                                }
                                mButtonUpdateSignature.setEnabled(true);
                            }
                            break;
                        }

                        if (info.getState() != WorkInfo.State.ENQUEUED) {
                            workerWasRunning = true;
                            mButtonUpdateSignature.setEnabled(false);
                            break;
                        }
                    }
                }
            });
        } catch (Throwable ignored) {
        }

        // Shows the current signature version and the last check time when the screen opens; the
        // observer refreshes both after each finished run.
        signature.setText(Database.getVersion(this));
        last_update.setText(Utility.DateUtility.dateToString(this, Database.getLastCheck(this)));
        mButtonUpdateSignature.setOnClickListener(view -> {
            if (view.isEnabled()) {
                view.setEnabled(false);

                // Allow at most 3 manual updates within 10 minutes
                ArrayList<Long> timestamps = tinyDB.getListLong("key_last_entry_scan_list");
                // The list is stored newest first, and only its first five entries are checked.
                // Example: taps 2, 5 and 8 minutes ago bring counter to 3, so this tap is refused,
                // the button is enabled again and nothing is recorded.
                int counter = 0;
                for (int i = 0; i < Math.min(timestamps.size(), 5); i++) {
                    long lastTime = timestamps.get(i);
                    if (System.currentTimeMillis() - lastTime <= TimeUnit.MINUTES.toMillis(10))
                        counter++;
                    if (counter >= 3) {
                        view.setEnabled(true);
                        com.renneza.module.myps.utils.Utility.ToastUtility.show(getContext(), getString(R.string.no_dd_live_too_many_signature_update));
                        return;
                    }
                }

                // The accepted tap goes to the front, and the list is cut to 10 entries before it
                // is saved.
                timestamps.add(0, System.currentTimeMillis());
                if (timestamps.size() > 10) timestamps.remove(timestamps.size() - 1);
                tinyDB.putListLong("key_last_entry_scan_list", timestamps);

                com.renneza.module.myps.utils.Utility.ToastUtility.show(getContext(), getString(R.string.scaning_for_updates));

                // The subscription state is handed to the DeepDetective singleton before the
                // worker is started.
                DeepDetective.getInstance().isProUser = hasSubscription;

                DownloadSignWorker.start(true, false, ExistingWorkPolicy.REPLACE);
            }
        });

        // The schedule and the 24-hour flag are loaded before the time label is first drawn.
        liveTimeObject = getLiveTime(this);
        format24 = DateFormat.is24HourFormat(this);
        setScheduleTime(mScheduledTime, liveTimeObject.hourOfDay, liveTimeObject.minute);
        // Selected days are drawn in the accent colour and unselected days in the normal text
        // colour; each click handler below reapplies this.
        mon.setTextColor(Utility.getColorAttribute(this, liveTimeObject.mon ? R.attr.colorAccent : R.attr.textColor));
        tue.setTextColor(Utility.getColorAttribute(this, liveTimeObject.tue ? R.attr.colorAccent : R.attr.textColor));
        wed.setTextColor(Utility.getColorAttribute(this, liveTimeObject.wed ? R.attr.colorAccent : R.attr.textColor));
        thu.setTextColor(Utility.getColorAttribute(this, liveTimeObject.thu ? R.attr.colorAccent : R.attr.textColor));
        fri.setTextColor(Utility.getColorAttribute(this, liveTimeObject.fri ? R.attr.colorAccent : R.attr.textColor));
        sat.setTextColor(Utility.getColorAttribute(this, liveTimeObject.sat ? R.attr.colorAccent : R.attr.textColor));
        sun.setTextColor(Utility.getColorAttribute(this, liveTimeObject.sun ? R.attr.colorAccent : R.attr.textColor));

        // Each day button flips its flag, recolours itself and calls scheduleJob. That saves the
        // schedule and re-arms the alarm, or cancels it when the last day is cleared.
        mon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                liveTimeObject.mon = !liveTimeObject.mon;
                mon.setTextColor(Utility.getColorAttribute(getContext(), liveTimeObject.mon ? R.attr.colorAccent : R.attr.textColor));
                scheduleJob();
            }
        });
        tue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                liveTimeObject.tue = !liveTimeObject.tue;
                tue.setTextColor(Utility.getColorAttribute(getContext(), liveTimeObject.tue ? R.attr.colorAccent : R.attr.textColor));
                scheduleJob();
            }
        });
        wed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                liveTimeObject.wed = !liveTimeObject.wed;
                wed.setTextColor(Utility.getColorAttribute(getContext(), liveTimeObject.wed ? R.attr.colorAccent : R.attr.textColor));
                scheduleJob();
            }
        });
        thu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                liveTimeObject.thu = !liveTimeObject.thu;
                thu.setTextColor(Utility.getColorAttribute(getContext(), liveTimeObject.thu ? R.attr.colorAccent : R.attr.textColor));
                scheduleJob();
            }
        });
        fri.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                liveTimeObject.fri = !liveTimeObject.fri;
                fri.setTextColor(Utility.getColorAttribute(getContext(), liveTimeObject.fri ? R.attr.colorAccent : R.attr.textColor));
                scheduleJob();
            }
        });
        sat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                liveTimeObject.sat = !liveTimeObject.sat;
                sat.setTextColor(Utility.getColorAttribute(getContext(), liveTimeObject.sat ? R.attr.colorAccent : R.attr.textColor));
                scheduleJob();
            }
        });
        sun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                liveTimeObject.sun = !liveTimeObject.sun;
                sun.setTextColor(Utility.getColorAttribute(getContext(), liveTimeObject.sun ? R.attr.colorAccent : R.attr.textColor));
                scheduleJob();
            }
        });

        // The settings block is visible only while the live switch is on. Without a subscription
        // the switch is hidden and the upgrade view is shown in its place.
        ddLiveSettings.setVisibility(switchDeepDetectiveLive.isChecked() ? View.VISIBLE : View.GONE);
        switchDeepDetectiveLive.setVisibility(hasSubscription ? View.VISIBLE : View.GONE);
        findViewById(R.id.proDeepDetective).setVisibility(!hasSubscription ? View.VISIBLE : View.GONE);

        // Tapping anywhere on the row acts as a tap on the switch.
        dd_live.setOnClickListener(view -> switchDeepDetectiveLive.performClick());
        // With a subscription, turning the switch on while the signature version reads "dd-live-0"
        // clicks the update button, so its rate limit still applies. Without a subscription the
        // purchase screen opens instead.
        switchDeepDetectiveLive.setOnClickListener(view -> {
            if (hasSubscription) {
                try {
                    if (switchDeepDetectiveLive.isChecked() && Database.getVersion(this).equals("dd-live-0") && mButtonUpdateSignature != null)
                        mButtonUpdateSignature.performClick();
                } catch (Exception ignored) {
                }

                // Turning live on calls scheduleJob, but createJob arms an alarm only if the
                // scheduler setting is also on.
                tinyDB.putBoolean("enable_deepdetective_live", switchDeepDetectiveLive.isChecked());

                ddLiveSettings.setVisibility(switchDeepDetectiveLive.isChecked() ? View.VISIBLE : View.GONE);
                if (switchDeepDetectiveLive.isChecked()) {
                    scheduleJob();
                } else {
                    cancelJob(getContext());
                }
            } else {
                startActivity(new Intent(getContext(), ActivityInApp.class));
            }
        });

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        switchDeepDetectiveLive_Scheduler.setOnClickListener(view -> {
            // From API 31 on, if exact alarms are not allowed, turning the scheduler on is
            // reverted and nothing is saved. The user must tap again after granting the permission
            // on the system page.
            if (switchDeepDetectiveLive_Scheduler.isChecked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                switchDeepDetectiveLive_Scheduler.setChecked(false);
                new CustomDialog(this).setTitle(R.string.schedule_exact_alarm).setMessage(getString(R.string.schedule_exact_alarm_needed)).setPositiveButton(R.string.permit, (dialogInterface, i) -> {
                    try {
                        startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getPackageName())));
                    } catch (ActivityNotFoundException ex) {
                        com.renneza.module.myps.utils.Utility.ToastUtility.show(getContext(), getString(R.string.error_occurred));
                    }
                }).setNegativeButton(android.R.string.no, null).show();
            } else {
                // Saved before scheduleJob because createJob checks this setting in storage, not
                // the switch.
                tinyDB.putBoolean("enable_deepdetective_live_scheduler", switchDeepDetectiveLive_Scheduler.isChecked());
                if (switchDeepDetectiveLive_Scheduler.isChecked()) {
                    scheduleJob();
                } else {
                    cancelJob(getContext());
                }
            }
        });

        // Updates the label and the in-memory schedule, then saves and re-arms through
        // scheduleJob.
        final TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                setScheduleTime(mScheduledTime, hour, minute);
                liveTimeObject.hourOfDay = hour;
                liveTimeObject.minute = minute;
                scheduleJob();
            }
        };
        mScheduledTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The time can only be changed with a subscription; in dark mode the dialog uses a
                // themed style.
                if (hasSubscription) {
                    if (!isDarkMode) {
                        new TimePickerDialog(getContext(), listener, liveTimeObject.hourOfDay, liveTimeObject.minute, format24).show();
                    } else {
                        new TimePickerDialog(getContext(), R.style.AppTheme_Settings_TimePickerDialog, listener, liveTimeObject.hourOfDay, liveTimeObject.minute, format24).show();
                    }
                }
            }
        });
    }

    private void setupDeepDetectiveStd() {
        TextView liteDeepDetectiveDesc_TextView = findViewById(R.id.desc_dd_lite);
        RelativeLayout deepDetectiveStd_RelativeLayout = findViewById(R.id.dd_std);
        missing_notification_permission = findViewById(R.id.missing_notification_permission);
        switchDeepDetectiveStd = findViewById(R.id.switchDD);
        liteDeepDetectiveDesc_TextView.setVisibility(View.GONE);
        switchDeepDetectiveStd.setChecked(Settings.isDeepDetectiveStdEnabled(this));

        showMissingPermission();

        deepDetectiveStd_RelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchDeepDetectiveStd.performClick();
            }
        });
        // setChecked(false) runs this listener again with checked false, which stores false. The
        // setChecked(true) in onResume likewise stores true through the else branch.
        switchDeepDetectiveStd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked && !Utility.AppPermission.hasUsageStats(getContext())) {
                    switchDeepDetectiveStd.setChecked(false);
                    askDDPermission();
                } else {
                    tinyDB.putBoolean("enable_deepdetective", checked);
                    showMissingPermission();
                }
            }
        });

        // The per-app notification settings page exists only from API 26, so older versions get an
        // error toast.
        missing_notification_permission.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(intent);
            } else {
                com.renneza.module.myps.utils.Utility.ToastUtility.show(this, getString(R.string.error_occurred));
            }
        });
    }

    /**
     * Before API 33 notifications count as granted. The warning row appears only when permission
     * is missing and the standard switch is on.
     */
    private void showMissingPermission() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            granted = appPermission.granted("android.permission.POST_NOTIFICATIONS");
        }
        missing_notification_permission.setVisibility(granted ? View.GONE : switchDeepDetectiveStd.isChecked() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deepdetective);
        applyInsetsWithInitialPadding(findViewById(android.R.id.content));
        Utility.ToolbarUtility.setup(this, "Deep Detective" + "\u2122");
        appPermission = new Utility.AppPermission(this, getPackageName());
        setupDeepDetectiveStd();
        setupDeepDetectiveLive();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Revoked usage access turns the switch off, and its listener stores false.
        if (!Utility.AppPermission.hasUsageStats(this)) {
            switchDeepDetectiveStd.setChecked(false);
        }
        // Runs once after returning from the usage-access screen: a granted permission turns the
        // switch on, otherwise the dialog is shown again.
        if (askingDeepDetective) {
            askingDeepDetective = false;
            if (Utility.AppPermission.hasUsageStats(this)) {
                switchDeepDetectiveStd.setChecked(true);
                com.renneza.module.myps.utils.Utility.ToastUtility.show(this, getString(R.string.deepDetectiveStd_permissionSet));
            } else {
                askDDPermission();
            }
        }

        showMissingPermission();
    }

    /**
     * The schedule must be saved before createJob runs, because createJob reads it back through
     * getLiveTime instead of using the field.
     */
    public void scheduleJob() {
        tinyDB.putObject("deepdetective_live_time", liveTimeObject);
        if (liveTimeObject.hasDaysSet()) {
            createJob(this);
        } else {
            cancelJob(this);
        }
    }

    private static class LiveTime {

        private LiveTime(int hourOfDay, int minute, boolean mon, boolean tue, boolean wed, boolean thu, boolean fri, boolean sat, boolean sun) {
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

        private int hourOfDay;

        private int minute;

        private boolean mon, tue, wed, thu, fri, sat, sun;

        /**
         * Days from today until the next selected weekday, -1 if no day is selected.
         */
        private int addDays() {
            // Sunday comes first so that an index equals Calendar.DAY_OF_WEEK minus 1, since
            // SUNDAY is 1.
            Boolean[] array = {sun, mon, tue, wed, thu, fri, sat};
            List<Boolean> days = new ArrayList<>(Arrays.asList(array));
            if (!days.contains(true)) return -1;

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // True only if the chosen hour and minute are still ahead of now. An equal minute
            // counts as passed.
            boolean laterToday = hourOfDay > calendar.get(Calendar.HOUR_OF_DAY) || (hourOfDay == calendar.get(Calendar.HOUR_OF_DAY) && minute > calendar.get(Calendar.MINUTE));
            int currentDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;

            // Rotates the week so that index 0 is today. Example: on Thursday (index 4) the order
            // becomes thu, fri, sat, sun, mon, tue, wed.
            List<Boolean> daysFromToday = new ArrayList<>();
            for (int i = currentDay; i < days.size(); i++) {
                daysFromToday.add(days.get(i));
            }
            for (int i = 0; i < currentDay; i++) {
                daysFromToday.add(days.get(i));
            }
            // Today is considered only while its time is ahead. Example: on Thursday at 10:00 with
            // 14:30 and Thursday selected, this returns 0; at 16:00 Thursday is skipped.
            for (int i = laterToday ? 0 : 1; i < daysFromToday.size(); i++) {
                if (daysFromToday.get(i)) {
                    return i;
                }
            }
            // Reached only when today is the single selected day and its time has passed, so the
            // run moves to the same weekday next week.
            return 7;
        }

        /**
         * Performs the same check as addDays' -1 test; scheduleJob uses it to decide between
         * creating and cancelling the alarm.
         */
        public boolean hasDaysSet() {
            return mon || tue || wed || thu || fri || sat || sun;
        }
    }
}
