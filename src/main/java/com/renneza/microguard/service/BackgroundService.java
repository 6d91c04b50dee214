/*
 * Runs the app's microphone protection as a foreground service whose custom ongoing notification
 * carries buttons for toggling protection, starting a scan and opening the app. A lazily created
 * Protection is switched only through startProtection and stopProtection, and their non-silent
 * paths call update(), which refreshes the notification, the bound StartActivity and the home
 * screen widget. An AppChecker reports the foreground app; one listener retries protection and
 * tracks phone calls through backFromCall, and another stops protection for whitelisted apps or
 * calls and restarts it otherwise, posting per-app alerts and statistics. Receivers registered in
 * onCreate handle widget taps, restart requests, screen changes, package installs, notification
 * actions and scheduled scans, and onDestroy unregisters them. Shared fields such as isScreenOff,
 * backFromCall, the custom-launch pair and isScheduledScanRunning tie these paths together.
 */
package com.renneza.microguard.service;

import android.Manifest;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.pm.ShortcutManager;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renneza.deepdetective.BroadcastListener;
import com.renneza.deepdetective.Listener;
import com.renneza.deepdetective.scan.Scan;
import com.renneza.deepdetective.spyware.Spyware;
import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.DeviceStatus;
import com.renneza.microguard.R;
import com.renneza.microguard.TinyDB;
import com.renneza.microguard.activity.ActivityConsole;
import com.renneza.microguard.activity.ActivityDeepDetective;
import com.renneza.microguard.activity.ActivityWhitelist;
import com.renneza.microguard.activity.StartActivity;
import com.renneza.microguard.activity.settings.Settings;
import com.renneza.microguard.model.event.MessageEvent;
import com.renneza.microguard.modules.appchecker.AppChecker;
import com.renneza.microguard.modules.protection.Protection;
import com.renneza.microguard.modules.protection.Recorder;
import com.renneza.microguard.modules.widget.HomeScreenWidget;
import com.renneza.microguard.service.worker.BackgroundCheckWorker;
import com.renneza.microguard.utility.BackFromCall;
import com.renneza.microguard.utility.Logfile;
import com.renneza.microguard.utility.Statistics;
import com.renneza.microguard.utility.Utility;
import com.renneza.microguard.utility.object.Notification;
import com.renneza.module.myps.utils.Utility.ToastUtility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BackgroundService extends Service {

    /**
     * Id of the ongoing foreground notification. startForeground(true) re-posts under this id, so
     * a refresh replaces the notification instead of adding one, and onDestroy cancels it.
     */
    private static final int SERVICE_ID = 40;
    /**
     * Shared by the scan progress notification and the result that replaces it; also the request
     * code of the result's content intent.
     */
    private static final int DEEPDETECTIVE_LIVE_ID = 50;
    /**
     * getTimeout picks this default for AppChecker when the whitelist has entries and no "delay"
     * value is stored.
     */
    public static final int DEEPDETECTIVE_DELAY_WHITELIST = 200;
    /**
     * Default used when the whitelist is empty, again only when no stored "delay" overrides it.
     */
    public static final int DEEPDETECTIVE_DELAY_NOT_WHITELIST = 800;

    /**
     * Weak so a bound StartActivity can still be collected. It is null before setActivity and
     * after onUnbind, so each use sits inside a try that swallows the resulting exception.
     */
    private WeakReference<StartActivity> activity;
    private Utility.AppPermission appPermission;
    private BroadcastListener broadcastListener;
    private TinyDB tinyDB;

    private ShortcutManager mShortcutManager;

    /**
     * Handles the "ignore always" action button on per-app notifications posted by
     * createNotification.
     */
    private BroadcastReceiver actionIgnore;
    /**
     * Handles the whitelist toggle action button on the same per-app notifications.
     */
    private BroadcastReceiver actionWhitelist;

    /**
     * Records whether protection was on when a phone call was first seen; null means no call is
     * being tracked. The AppChecker listeners set it, and startProtection clears it.
     */
    private BackFromCall backFromCall;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Created on first use by getProtection, which every other member calls instead of reading
     * this field.
     */
    private Protection protection = null;
    private AppChecker appChecker;

    private BroadcastReceiver receiverRestart;
    private BroadcastReceiver receiverCustomWidget;
    private BroadcastReceiver receiverAutoProtection;

    private BroadcastReceiver actionScreenChange;
    /**
     * Set by the screen receiver. The Protection callback in getProtection reads it to choose
     * between persisting the protection flag and restarting at once.
     */
    private boolean isScreenOff = false;
    private BroadcastReceiver scheduledScan;
    private BroadcastReceiver scheduledScanCancel;
    /**
     * Keeps a second scan from starting while one runs. It is set when the scan receiver begins,
     * and each early return and showScheduledScanResults set it back to false.
     */
    private boolean isScheduledScanRunning = false;

    /**
     * createNotification never posts an alert for these packages.
     */
    private final ArrayList<String> appToIgnore = new ArrayList<>(Arrays.asList(
            "com.device.faceunlock", "com.android.systemui", CheckActivity.mgFree, CheckActivity.mgPro));

    /**
     * The same binder goes to every client; getService gives the client this instance so it can
     * call setActivity and the public protection methods.
     */
    private final IBinder mBinder = new BackgroundServiceBinder();

    public class BackgroundServiceBinder extends Binder {
        public BackgroundService getService() {
            return BackgroundService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Drops the whole reference, not just the referent, so later activity.get() calls throw
        // and are swallowed by their try blocks.
        this.activity = null;
        return super.onUnbind(intent);
    }

    /**
     * Package launched from the custom widget while protection is paused; the whenChange listener
     * clears it once that package reaches the foreground.
     */
    private String launchCustomWidget = "";
    /**
     * While true, the whenChange listener skips all whitelist and protection handling, so the
     * launched app can use the microphone.
     */
    private boolean startLaunchCustomWidget = false;

    @Override
    public void onCreate() {
        super.onCreate();

        Logfile.write(this, true, " =========  Service Started.");

        this.tinyDB = new TinyDB(this);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        this.appPermission = new Utility.AppPermission(this, getPackageName());
        // Subscribes onMessageEvent; onDestroy unregisters before anything else.
        EventBus.getDefault().register(this);

        // Goes foreground before any other setup. Without the microphone permission this posts an
        // error and calls stopSelf, but the rest of onCreate still runs in this call.
        startForeground(false);
        registerWidgetReceivers();
        // The AppChecker must exist before setupProtection and the receivers, since their
        // callbacks call start and stop on it.
        setupAppChecker();
        setupProtection();

        // registerPackageChanges below registers through this listener, so it has to be created
        // first.
        broadcastListener = new BroadcastListener(this);
        registerProtectionRestart();
        registerScreenChanges();
        registerPackageChanges();
        registerScheduledScan();
        registerNotificationReceivers();
        // Also called again after each scheduled scan is started.
        ActivityDeepDetective.createJob(this);

        MessagingService.register(this);
        BackgroundCheckWorker.schedule(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        // The listener and AppChecker are stopped before protection so no foreground report can
        // restart protection during teardown.
        broadcastListener.release();
        appChecker.stop();
        // Non-silent stop: also refreshes the notification and widget and writes an unprotected
        // log entry. The ongoing notification it re-posts is removed again: no service holds it.
        stopProtection(false);
        notificationManager.cancel(SERVICE_ID);

        Logfile.write(this, true, " =========  Service killed. Last protection status: " + Protection.isEnabled(this));

        // Each receiver is unregistered in its own try so one never registered, which throws
        // IllegalArgumentException, does not skip the rest. receiverRestart and
        // receiverCustomWidget live on the LocalBroadcastManager and the others on this context.
        try {
            broadcastManager.unregisterReceiver(receiverRestart);
        } catch (IllegalArgumentException ignored) {
        }
        try {
            unregisterReceiver(receiverAutoProtection);
        } catch (IllegalArgumentException ignored) {
        }
        try {
            broadcastManager.unregisterReceiver(receiverCustomWidget);
        } catch (IllegalArgumentException ignored) {
        }

        try {
            unregisterReceiver(actionScreenChange);
        } catch (IllegalArgumentException ignored) {
        }
        try {
            unregisterReceiver(actionIgnore);
        } catch (IllegalArgumentException ignored) {
        }
        try {
            unregisterReceiver(actionWhitelist);
        } catch (IllegalArgumentException ignored) {
        }
        try {
            unregisterReceiver(scheduledScan);
        } catch (IllegalArgumentException ignored) {
        }
        try {
            unregisterReceiver(scheduledScanCancel);
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY keeps the system from recreating a service stopped for a missing
        // permission or a "STOP" action. With START_STICKY a restart may deliver a null intent,
        // hence the null check.
        if (!appPermission.granted(Manifest.permission.RECORD_AUDIO)
                || (intent != null && intent.getAction() != null && intent.getAction().equals("STOP"))) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    /**
     * MAIN_ORDERED runs the handler on the main thread, queued behind the current work. A timeout
     * event pushes the recomputed getTimeout into the running AppChecker, and a toggle event runs
     * autoProtect without a toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(MessageEvent event) {
        if (event.message.equals("event_update_timeout")) {
            this.appChecker.timeout(getTimeout());
        } else if (event.message.equals("event_toggle_protection")) {
            autoProtect(false);
        }
    }

    /**
     * Called by a bound client; the service holds the activity only weakly.
     */
    public void setActivity(StartActivity activity) {
        this.activity = new WeakReference<>(activity);
    }

    /**
     * Builds the ongoing notification. With update true it re-posts it through notify; with false
     * it calls Service.startForeground. The night-mode check in the AppChecker and every sixth
     * unlock call it with false, so the layout is rebuilt.
     */
    private void startForeground(boolean update) {
        if (!this.appPermission.granted(Manifest.permission.RECORD_AUDIO)) {
            errorNotification(this, getString(R.string.missing_micro_permission));
            stopForeground(true);
            stopSelf();
            return;
        }
        boolean nightMode = Utility.isNightMode(this);
        // The light or dark layout is fixed when built; the AppChecker listener rebuilds it when
        // night mode changes.
        RemoteViews views = new RemoteViews(getPackageName(), nightMode ? R.layout.widget_notification_dark : R.layout.widget_notification_light);
        views.setImageViewResource(R.id.widgetProtectionIcon, getProtection().isEnabled() ? R.mipmap.ic_mic_active : R.mipmap.ic_mic_inactive);
        // Both button intents name this package, so only this app's receivers get them. The toggle
        // reaches receiverAutoProtection, and the scan carries "widget" true so the scan receiver
        // can show a toast to users without a subscription.
        views.setOnClickPendingIntent(R.id.widgetProtection, PendingIntent.getBroadcast(
                this, 0, new Intent(Utility.IntentFilter.toggleProtection(this))
                        .setPackage(getPackageName()),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(R.id.widgetScan, PendingIntent.getBroadcast(
                this, 10, new Intent(Utility.IntentFilter.deepDetectiveScan(this))
                        .setPackage(getPackageName())
                        .putExtra("widget", true),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(R.id.widgetStatistics, getPendingIntent(this, ActivityConsole.class, true));
        views.setOnClickPendingIntent(R.id.widgetIcon, getPendingIntent(this, StartActivity.class, true));
        // On Android 12 and later the bar and its three icons are sized here: 48dp high, with 30dp
        // icons padded by 9.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setViewLayoutHeight(R.id.main, 48f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewPadding(R.id.widgetIcon, 0, 5, 0, 5);
            for (int widgetId : new int[]{R.id.widgetProtectionIcon, R.id.icon2, R.id.icon3}) {
                views.setViewPadding(widgetId, 9, 9, 9, 9);
                views.setViewLayoutWidth(widgetId, 30f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutHeight(widgetId, 30f, TypedValue.COMPLEX_UNIT_DIP);
            }
        }

        // The " Widget" channel key makes getNotification turn off the launcher badge for this
        // channel.
        NotificationCompat.Builder builder = getNotification(this,
                " Widget", "Widget", Notification.Priority.LOW);
        // Icons follow getProtection().isEnabled(), not the flag passed to update(), so they show
        // the stored setting.
        builder.setSmallIcon(getProtection().isEnabled() ? R.mipmap.widget_notification_enabled : R.mipmap.widget_notification_disabled);
        builder.setOngoing(true);
        builder.setShowWhen(false);
        builder.setCustomContentView(views);
        builder.setGroup("Widget");
        builder.setGroupSummary(false);

        // A refresh only re-posts under SERVICE_ID, which keeps the service's foreground state as
        // it is.
        if (update) {
            notificationManager.notify(SERVICE_ID, builder.build());
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    // The microphone type is declared explicitly. A SecurityException is acted on
                    // only when the permission is really missing; otherwise it is swallowed and
                    // the service keeps running without foreground state.
                    startForeground(SERVICE_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
                } catch (SecurityException exception) {
                    if (!this.appPermission.granted(Manifest.permission.RECORD_AUDIO)) {
                        errorNotification(this, getString(R.string.missing_micro_permission));
                        stopForeground(true);
                        stopSelf();
                    }
                } catch (ForegroundServiceStartNotAllowedException e) {
                    errorNotification(getContext(), getString(R.string.error_protecting_mic));
                    stopForeground(true);
                    stopSelf();
                }
            } else {
                try {
                    // Android 11 passes the microphone type as well; older releases use the
                    // two-argument call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        startForeground(SERVICE_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
                    } else
                        startForeground(SERVICE_ID, builder.build());
                } catch (SecurityException exception) {
                    if (!this.appPermission.granted(Manifest.permission.RECORD_AUDIO)) {
                        errorNotification(this, getString(R.string.missing_micro_permission));
                        stopForeground(true);
                        stopSelf();
                    }
                }
            }
        }
    }

    /**
     * Always posts under id 60, so a new error replaces the previous one instead of stacking.
     * Tapping it opens StartActivity and dismisses it.
     */
    public static void errorNotification(Context context, String description) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = getNotification(context, "other", "Other", Notification.Priority.HIGH);
        builder.setSmallIcon(R.drawable.vector_warning);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(description);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(description);
        builder.setStyle(bigTextStyle);

        builder.setColor(ContextCompat.getColor(context, R.color.redNotification));
        builder.setAutoCancel(true);
        builder.setOnlyAlertOnce(true);
        builder.setContentIntent(getPendingIntent(context, StartActivity.class, true));

        manager.notify(60, builder.build());
    }

    /**
     * Widget taps pass true and the EventBus toggle passes false. When protection is enabled it
     * calls startAutoProtection and refreshes with isEnabled false and no log entry. Otherwise it
     * refuses during a call with a toast, or starts protection and refreshes with the result.
     */
    private void autoProtect(boolean showToast) {
        if (getProtection().isEnabled()) {
            getProtection().startAutoProtection();
            update(false, false);
        } else {
            if (isCallActive()) {
                ToastUtility.show(getContext(), getString(R.string.error_protection_phone_call));
            } else {
                startProtection(false, enabled -> {
                    update(enabled);
                    if (showToast)
                        ToastUtility.show(getContext(), getString(enabled ? R.string.main_device_protected : R.string.error_occurred));
                });
            }
        }
    }

    /**
     * Refreshes and also writes the protected or unprotected log entry.
     */
    private void update(boolean isEnabled) {
        update(isEnabled, true);
    }

    /**
     * Refreshes the ongoing notification, the bound activity's card and the home screen widget.
     * The log entry is written only when saveState is true.
     */
    private void update(boolean isEnabled, boolean saveState) {
        startForeground(true);
        try {
            if (activity.get() != null)
                activity.get().updateCardViewFront(isEnabled, true);
        } catch (Exception ignored) {
        }
        HomeScreenWidget.update(this, isEnabled);
        if (saveState)
            Logfile.write(getContext(), getString(isEnabled ? R.string.main_device_protected : R.string.main_device_unprotected));
    }

    /**
     * Restores the stored protection setting when the service starts. Both branches are
     * non-silent, so the UI and log are refreshed either way.
     */
    private void setupProtection() {
        if (getProtection().isEnabled()) {
            startProtection(false);
        } else {
            stopProtection(false);
        }
    }

    public void startProtection(boolean silent) {
        startProtection(silent, null);
    }

    /**
     * Clearing backFromCall here ends call tracking whenever protection is started. The result
     * from Protection.start first drives the non-silent UI refresh and is then passed to
     * callListener, if one is given.
     */
    public void startProtection(boolean silent, Recorder.Listener callListener) {
        backFromCall = null;
        getProtection().start(isEnabled -> {
            Logfile.write(this, true, "getProtection().start(success=" + isEnabled + ")");

            if (!silent) {
                update(isEnabled);
            }
            if (callListener != null) {
                callListener.onFinished(isEnabled);
            }
        });
    }

    /**
     * A silent stop skips the notification, activity and widget refresh and the log entry.
     */
    public void stopProtection(boolean silent) {
        getProtection().stop(silent);
        if (!silent)
            update(false);
    }

    public boolean isCallActive() {
        return getProtection().getRecorder().isCallActive();
    }

    private Context getContext() {
        return this;
    }

    private DeviceStatus getApp() {
        return DeviceStatus.getInstance();
    }

    /**
     * The channel id is the package name plus channelKey, and the keys in this class begin with a
     * space. On Android 8 and later the channel is created on every call; getBelow24 sets the
     * pre-channel priority and getAboveAnd24 the channel importance.
     */
    public static NotificationCompat.Builder getNotification(Context context, String channelKey, String channelTitle, Notification.Priority priority) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getPackageName() + channelKey);
        builder.setSmallIcon(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? R.mipmap.ic_logo_star : R.drawable.vector_logo_star);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setWhen(System.currentTimeMillis());
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);
        builder.setPriority(priority.getBelow24());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(context.getPackageName() + channelKey,
                    channelTitle,
                    priority.getAboveAnd24());
            if (channelKey.equals(" Widget"))
                channel.setShowBadge(false);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
            builder.setChannelId(context.getPackageName() + channelKey);
        }
        return builder;
    }

    /**
     * Every call uses request code 0, so PendingIntents for the same activity share one slot. On
     * Android 6 and later both branches are immutable, and the flag decides only whether
     * FLAG_UPDATE_CURRENT replaces the extras of an existing one. The same flag is stored as the
     * "notification" extra.
     */
    public static PendingIntent getPendingIntent(Context context, Class<?> activity, boolean immutable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.getActivity(context, 0,
                    new Intent(context, activity).putExtra("notification", immutable),
                    immutable ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getActivity(context, 0,
                    new Intent(context, activity).putExtra("notification", immutable),
                    immutable ? PendingIntent.FLAG_UPDATE_CURRENT : 0);
        }
    }

    /**
     * The callback handed to Protection stores the protection key as true while the screen is off
     * or a call is active. Otherwise it posts a non-silent startProtection to the main looper.
     */
    private Protection getProtection() {
        if (protection == null) {
            protection = new Protection(this, () -> {
                if (isScreenOff || isCallActive()) {
                    this.tinyDB.putBoolean(Settings.getSaveKeyProtection(), true);
                } else {
                    new Handler(Looper.getMainLooper()).post(() -> startProtection(false));
                }
            });
        }
        return protection;
    }

    /**
     * Created once per service; startAppChecker can run again on the same instance after the
     * screen turns on.
     */
    private void setupAppChecker() {
        this.appChecker = new AppChecker(this);
        startAppChecker();
    }

    /**
     * whenAny runs on every foreground report and whenChange only when the foreground package
     * changes. Each call builds new listener objects, so their counters start fresh.
     */
    private void startAppChecker() {
        this.appChecker.timeout(getTimeout())
                .whenAny(new AppChecker.Listener() {
                    // Counts consecutive failed silent restarts; startingProtection blocks new
                    // attempts while one is pending or cooling down.
                    private int forceProtectTry = 0;
                    private boolean startingProtection = false;

                    // Cached mode; a change seen on a later report rebuilds the foreground
                    // notification.
                    private boolean isNightMode = Utility.isNightMode(getContext());

                    @Override
                    public void onForeground(String packageName) {
                        boolean isNightMode = Utility.isNightMode(getContext());
                        if (this.isNightMode != isNightMode) {
                            this.isNightMode = isNightMode;
                            startForeground(false);
                        }

                        // This retry runs only without usage-stats access. It fires when the
                        // setting is on but isEnabled(true) is false, the same live-recorder state
                        // the restart paths poll after a stop, and no call is active.
                        if (!startingProtection && !Utility.AppPermission.hasUsageStats(getContext())) {
                            if (getProtection().isEnabled() && !getProtection().isEnabled(true) && !isCallActive()) {
                                this.startingProtection = true;
                                startProtection(true, enabled -> {
                                    // Trace: each failure adds one and frees startingProtection
                                    // after 3000 ms so a later report can retry. On the sixth
                                    // failure the count (6) is over 5, so it resets, stops
                                    // protection non-silently and posts an error. Any success
                                    // resets both fields.
                                    if (!enabled) {
                                        this.forceProtectTry++;
                                        if (this.forceProtectTry > 5) {
                                            this.forceProtectTry = 0;
                                            stopProtection(false);
                                            BackgroundService.errorNotification(getContext(), getString(R.string.error_protecting_mic));
                                        } else {
                                            // A Handler created without a looper binds to the
                                            // calling thread's looper, so this callback must run
                                            // on a thread that has one.
                                            new Handler().postDelayed(() -> startingProtection = false, 3000);
                                        }
                                    } else {
                                        this.forceProtectTry = 0;
                                        this.startingProtection = false;
                                    }
                                });
                            }
                        }

                        // On the first report during a call it records the prior protection state
                        // and calls callPackageListener once. After the call ends,
                        // callPackageListener keeps running on each report while protection was
                        // previously on, until startProtection clears backFromCall; otherwise the
                        // record is dropped at once.
                        if (isCallActive()) {
                            if (backFromCall == null) {
                                backFromCall = new BackFromCall(getProtection().isEnabled());
                                appChecker.callPackageListener();
                            }
                        } else {
                            if (backFromCall != null) {
                                if (backFromCall.previousProtectionEnabled) {
                                    appChecker.callPackageListener();
                                } else {
                                    backFromCall = null;
                                }
                            }
                        }
                    }
                })
                .whenChange(new AppChecker.Listener() {
                    @Override
                    public void onForeground(String packageName) {
                        // Right after a custom-widget launch, reports are ignored until the
                        // launched package comes to the foreground, which ends the suppression
                        // without acting on that report.
                        if (startLaunchCustomWidget) {
                            if (launchCustomWidget.equals(packageName)) {
                                launchCustomWidget = "";
                                startLaunchCustomWidget = false;
                            }
                            return;
                        }

                        boolean isCallActive = isCallActive();
                        // Whitelisted apps and calls pause protection. The stop is silent for a
                        // whitelisted app and non-silent during a call, so a call updates the UI
                        // and log.
                        if (ActivityWhitelist.contains(getContext(), packageName) || isCallActive) {
                            if (isCallActive && backFromCall == null) {
                                backFromCall = new BackFromCall(getProtection().isEnabled());
                            }
                            if (getProtection().isEnabled()) {
                                stopProtection(!isCallActive);
                            }
                            // Only whitelisted apps get an alert; allowed is true when the
                            // recorder is not live after the stop.
                            if (!isCallActive)
                                createNotification(packageName, !getProtection().isEnabled(true));
                        } else {
                            // Protection restarts when the setting is on or a call just ended with
                            // protection previously on. The start is silent except in the
                            // return-from-call case, which refreshes the UI.
                            if (getProtection().isEnabled() || (backFromCall != null && backFromCall.previousProtectionEnabled)) {
                                startProtection((backFromCall == null || !backFromCall.previousProtectionEnabled),
                                        enabled -> createNotification(packageName, !enabled));
                            }
                        }
                    }
                })
                .start();
    }

    private void stopAppChecker() {
        this.appChecker.stop();
    }

    /**
     * A stored "delay" always wins. Without it, an empty whitelist gives 800 and a non-empty one
     * gives 200.
     */
    private int getTimeout() {
        return tinyDB.getInt("delay", ActivityWhitelist.isEmpty(this) ? DEEPDETECTIVE_DELAY_NOT_WHITELIST : BackgroundService.DEEPDETECTIVE_DELAY_WHITELIST);
    }

    private void registerNotificationReceivers() {
        this.actionIgnore = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // "package-id" is the notification id createNotification derived from the package
                // name, so this dismisses that alert; a missing extra cancels id 0.
                notificationManager.cancel(intent.getIntExtra("package-id", 0));
                Statistics.addIgnoreAlways(context, intent.getStringExtra("package-name"));
            }
        };
        this.actionWhitelist = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notificationManager.cancel(intent.getIntExtra("package-id", 0));

                String packageName = intent.getStringExtra("package-name");
                String appName = intent.getStringExtra("package-label");

                // Toggles the package: remove() succeeding means it was listed, so added stays
                // false. Otherwise it is appended. Example: list [a] with package a becomes [] and
                // shows the removed toast. remove() drops only the first copy of a duplicate.
                ArrayList<String> whitelist = tinyDB.getListString("whitelisted_apps");
                boolean added = false;
                if (!whitelist.remove(packageName)) {
                    added = whitelist.add(packageName);
                }
                tinyDB.putListString("whitelisted_apps", whitelist);

                final boolean finalAdded = added;
                // The toast and log entry are posted to the main looper; both say whether the
                // package was added or removed.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtility.show(context, String.format(Locale.getDefault(), getString(finalAdded ? R.string.whitelist_toast_added : R.string.whitelist_toast_removed), appName)
                                + ". " + String.format(Locale.getDefault(), getString(R.string.notification_action_whitelistRestart), appName));
                        Logfile.write(context, String.format(Locale.getDefault(), getString(!finalAdded ? R.string.whitelist_toast_removed : R.string.whitelist_toast_added), appName));
                    }
                });
            }
        };

        ContextCompat.registerReceiver(this, this.actionIgnore, new IntentFilter(Utility.IntentFilter.notificationIgnore(this)),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, this.actionWhitelist, new IntentFilter(Utility.IntentFilter.notificationWhitelist(this)),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void createNotification(String packageName, boolean allowed) {
        // No alert when the standard feature is off, the package is in appToIgnore or the screen
        // is locked; the later checks add a rate gate from Statistics and a RECORD_AUDIO grant
        // check on the package itself.
        if (!Settings.isDeepDetectiveStdEnabled(this) || appToIgnore.contains(packageName) || Utility.isScreenLocked(this))
            return;

        if (!Statistics.canNotify(this, packageName))
            return;

        if (!(new Utility.AppPermission(this, packageName).granted(Manifest.permission.RECORD_AUDIO)))
            return;

        // The default dialer during a call is always shown as allowed, whatever the recorder
        // state.
        if (packageName.equals(Utility.getStandardDialApp(this)) && isCallActive())
            allowed = true;

        boolean isPro = CheckActivity.hasPro(this);
        String appName = Utility.getAppName(this, packageName);

        // Allowed and blocked alerts use separate channels, " DD_allowed" and " DD", so each can
        // be muted on its own.
        NotificationCompat.Builder builder = getNotification(this,
                allowed ? " DD_allowed" : " DD",
                "Deep Detective™ " + getString(allowed ? R.string.dd_allowed : R.string.dd_blocked),
                Notification.Priority.DEFAULT);
        builder.setContentTitle("Deep Detective™");
        builder.setContentText(!allowed ? getString(R.string.deepDetectiveStd_blockerFor) + " " + appName + "."
                : appName + " " + getString(R.string.deepDetectiveStd_accessCamera) + ".");

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(!allowed ? getString(R.string.deepDetectiveStd_blockerFor) + " " + appName + "."
                : appName + " " + getString(R.string.deepDetectiveStd_accessCamera) + ".");
        builder.setStyle(bigTextStyle);
        builder.setContentIntent(getPendingIntent(this, StartActivity.class, false));
        builder.setGroup("deep_detective");
        builder.setGroupSummary(true);

        // One id per package, so repeated events for the same app replace its alert. It is also
        // the request code of the two action PendingIntents, which keeps each package's extras
        // apart. Two packages with equal hash codes would share a slot.
        int notificationId = packageName.hashCode();

        // The action buttons are added only for the pro version; both intents carry the same
        // extras read by the receivers above.
        if (isPro) {
            String ignoreAction = Utility.IntentFilter.notificationIgnore(this);
            Intent ignoreIntent = new Intent(ignoreAction);
            ignoreIntent.setPackage(getPackageName());

            String whitelistAction = Utility.IntentFilter.notificationWhitelist(this);
            Intent whitelistIntent = new Intent(whitelistAction);
            whitelistIntent.setPackage(getPackageName());

            Bundle extras = new Bundle();
            extras.putInt("package-id", notificationId);
            extras.putString("package-name", packageName);
            extras.putString("package-label", appName);
            extras.putBoolean("notification", true);
            ignoreIntent.putExtras(extras);
            whitelistIntent.putExtras(extras);

            PendingIntent ignoreAlways;
            PendingIntent whitelist;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ignoreAlways = PendingIntent.getBroadcast(this, notificationId, ignoreIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                whitelist = PendingIntent.getBroadcast(this, notificationId, whitelistIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                ignoreAlways = PendingIntent.getBroadcast(this, notificationId, ignoreIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                whitelist = PendingIntent.getBroadcast(this, notificationId, whitelistIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // The label follows the current whitelist state, matching the toggle the receiver
            // performs.
            builder.addAction(new NotificationCompat.Action(0, getString(ActivityWhitelist.contains(getContext(), packageName)
                    ? R.string.remove_from_whitelist : R.string.notification_action_whitelist), whitelist));
            builder.addAction(new NotificationCompat.Action(0, getString(R.string.notification_action_ignoreAlways), ignoreAlways));
        }
        // The notifications setting gates only posting; the statistics below are recorded either
        // way.
        if (Settings.isNotificationsEnabled(this)) {
            notificationManager.notify(notificationId, builder.build());
        }
        Statistics.protocolApp(this, packageName, allowed);

        Statistics.Statistic stats = Statistics.get(this, new Date());
        stats.notifications.add(0, new Statistics.Notification(Statistics.Notification.Type.DeepDetective, "Deep Detective",
                !allowed ? getString(R.string.deepDetectiveStd_blockerFor) + " " + appName + "."
                        : appName + " " + getString(R.string.deepDetectiveStd_accessCamera) + "."));
        stats.logfile.add(0, new Statistics.Logfile(!allowed ? getString(R.string.deepDetectiveStd_blockerFor) + " " + appName
                : appName + " " + getString(R.string.deepDetectiveStd_accessCamera)));

        // A blocked event also raises the counter through Statistics.addCount; allowed ones only
        // go to the not-blocked list.
        if (allowed) {
            stats.notBlockedApps.add(0, packageName);
        } else {
            Statistics.addCount(this);
            stats.blockedApps.add(0, packageName);
        }

        Statistics.update(this, stats);
    }

    /**
     * Listens on the LocalBroadcastManager, so only in-process senders reach it.
     */
    private void registerProtectionRestart() {
        this.receiverRestart = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Acts only while the recorder is live, so a restart request with protection
                // stopped does nothing.
                if (getProtection().isEnabled(true)) {
                    stopProtection(true);

                    // Wait until the recorder has released the microphone
                    boolean recording = getProtection().isEnabled(true);
                    while (recording) {
                        recording = getProtection().isEnabled(true);
                    }
                    // After the wait, protection comes back silently unless a call has started.
                    if (!isCallActive()) {
                        startProtection(true);
                    }
                }
            }
        };
        this.broadcastManager.registerReceiver(this.receiverRestart,
                new IntentFilter(Utility.IntentFilter.restartProtection(this)));
    }

    /**
     * Toggle taps arrive as a non-exported context broadcast; custom-widget launches come through
     * the LocalBroadcastManager.
     */
    private void registerWidgetReceivers() {
        this.receiverAutoProtection = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                autoProtect(true);
            }
        };
        this.receiverCustomWidget = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Without usage-stats access the app is just launched and a toast mentions the
                // permission. getLaunchIntentForPackage gives null for a package with no launcher
                // entry, which makes startActivity throw and leads to the cannot-launch toast.
                String customAppPackage = intent.getStringExtra("package_name");
                if (customAppPackage != null) {
                    if (!Utility.AppPermission.hasUsageStats(context)) {
                        try {
                            startActivity(getPackageManager().getLaunchIntentForPackage(customAppPackage));
                            ToastUtility.show(getContext(), getString(R.string.permission_trusted_apps));
                        } catch (Exception e) {
                            ToastUtility.show(getContext(), String.format(getString(R.string.cant_launch), Utility.getAppName(context, customAppPackage)));
                        }
                        return;
                    }

                    boolean isPro = CheckActivity.hasPro(getContext());
                    // The launch intent is checked first, so protection is not paused for an app
                    // that cannot start. Protection is then stopped silently and awaited, and the
                    // launch pair is set before startActivity so the whenChange listener stands
                    // aside.
                    if (getProtection().isEnabled() && isPro) {
                        try {
                            if (getPackageManager().getLaunchIntentForPackage(customAppPackage) == null) {
                                ToastUtility.show(getContext(), String.format(getString(R.string.cant_launch), Utility.getAppName(context, customAppPackage)));
                                return;
                            }

                            stopProtection(true);

                            // Wait until the recorder has released the microphone
                            boolean recording = getProtection().isEnabled(true);
                            while (recording) {
                                recording = getProtection().isEnabled(true);
                            }

                            launchCustomWidget = customAppPackage;
                            startLaunchCustomWidget = true;
                            startActivity(getPackageManager().getLaunchIntentForPackage(customAppPackage));
                        } catch (Exception e) {
                            e.printStackTrace();

                            // On any failure the launch pair is cleared and protection restarted
                            // silently, unless a call is active.
                            launchCustomWidget = "";
                            startLaunchCustomWidget = false;
                            if (!isCallActive())
                                startProtection(true);

                            ToastUtility.show(getContext(), String.format(getString(R.string.cant_launch), Utility.getAppName(context, customAppPackage)));
                        }
                    } else {
                        try {
                            startActivity(getPackageManager().getLaunchIntentForPackage(customAppPackage));
                        } catch (Exception e) {
                            ToastUtility.show(getContext(), String.format(getString(R.string.cant_launch), Utility.getAppName(context, customAppPackage)));
                        }
                    }
                }
            }
        };

        ContextCompat.registerReceiver(this, this.receiverAutoProtection,
                new IntentFilter(Utility.IntentFilter.toggleProtection(this)),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        this.broadcastManager.registerReceiver(this.receiverCustomWidget,
                new IntentFilter(Utility.IntentFilter.customWidget(this)));
    }

    private void registerScheduledScan() {
        // The Cancel button on the progress notification sends this broadcast to stop the running
        // scan.
        this.scheduledScanCancel = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Scan.stop();
            }
        };

        this.scheduledScan = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isScheduledScanRunning)
                    return;
                isScheduledScanRunning = true;

                boolean isWidget = intent.getBooleanExtra("widget", false);
                // A subscription is required. A widget tap gets a toast, while a scheduled trigger
                // returns quietly; both reset the running flag.
                boolean isPro = CheckActivity.hasSubscription(getContext());
                if (isWidget && !isPro) {
                    ToastUtility.show(getContext(), getString(R.string.only_subs));
                    isScheduledScanRunning = false;
                    return;
                }
                if (!isPro) {
                    isScheduledScanRunning = false;
                    return;
                }

                // One builder is created per scan, then changed and re-posted by the callbacks. It
                // starts indeterminate at "0%" until the first GUI update.
                NotificationCompat.Builder scanNotification = getNotification(getContext(),
                        " DD Live Scan", "Deep Detective™ Live Scan", Notification.Priority.LOW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    scanNotification.addAction(0, getString(android.R.string.cancel),
                            PendingIntent.getBroadcast(getContext(), 0,
                                    new Intent(Utility.IntentFilter.scanCancel(context))
                                            .setPackage(getPackageName()),
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                } else {
                    scanNotification.addAction(0, getString(android.R.string.cancel),
                            PendingIntent.getBroadcast(getContext(), 0,
                                    new Intent(Utility.IntentFilter.scanCancel(context))
                                            .setPackage(getPackageName()),
                                    PendingIntent.FLAG_UPDATE_CURRENT));
                }
                scanNotification.setContentText("0%");
                scanNotification.setContentTitle(getString(R.string.scanning) + "...");
                scanNotification.setProgress(100, 0, true);
                scanNotification.setOngoing(true);
                scanNotification.setShowWhen(false);
                scanNotification.setContentIntent(getPendingIntent(getContext(), StartActivity.class, false));
                scanNotification.setColor(ContextCompat.getColor(getContext(), R.color.greenNotification));

                // Read once at scan start, so toggling the setting mid-scan does not change what
                // this scan posts.
                boolean showNotification = Settings.isNotificationsEnabled(context);
                Scan.start(context, new Listener.ScanResult() {
                    boolean newSpywareAdded = false;

                    @Override
                    public void onPreExecute() {
                        Logfile.write(getContext(), getString(R.string.deepDetectiveLive_scan_started));
                        if (showNotification)
                            notificationManager.notify(DEEPDETECTIVE_LIVE_ID, scanNotification.build());
                    }

                    @Override
                    public void onProgressUpdate(String percentage, String appPackage, Spyware spyware) {
                        // A non-null result adds or updates the threat in DeviceStatus; null means
                        // the app came back clean and any stored threat for it is removed.
                        if (spyware != null) {
                            if (getApp().putThreats(spyware)) {
                                newSpywareAdded = true;
                            }
                        } else
                            getApp().removeThreat(appPackage);

                        try {
                            if (activity.get() != null)
                                activity.get().progressUpdate(percentage, spyware);
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onUpdateGUI(String percentage) {
                        scanNotification.setContentText(percentage + "%");
                        // The percentage string is parsed with Integer.valueOf, so a non-numeric
                        // value throws NumberFormatException here. The color turns red as soon as
                        // DeviceStatus holds a threat.
                        scanNotification.setProgress(100, Integer.valueOf(percentage), false);
                        scanNotification.setColor(ContextCompat.getColor(getContext(), getApp().isSafe() ? R.color.greenNotification : R.color.redNotification));
                        if (showNotification)
                            notificationManager.notify(BackgroundService.DEEPDETECTIVE_LIVE_ID, scanNotification.build());

                        try {
                            if (activity.get() != null)
                                activity.get().updateGUI(percentage);
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onPostExecute(boolean cancelled) {
                        Logfile.write(getContext(), getString(cancelled ? R.string.deepDetectiveLive_scan_canceled : R.string.deepDetectiveLive_scan_finished));
                        // The first-scan flag is cleared only by a scan that ran to the end.
                        // Results are shown for cancelled scans too, based on the threats found so
                        // far.
                        if (!cancelled)
                            tinyDB.putBoolean("edeepdetective_live_first_scan", false);
                        try {
                            if (activity.get() != null)
                                activity.get().dismissScan(cancelled);
                        } catch (Exception ignored) {
                        }

                        showScheduledScanResults(true, !getApp().isSafe());
                    }
                });
                // Runs as soon as Scan.start returns, not when the scan finishes.
                ActivityDeepDetective.createJob(context);
            }
        };

        ContextCompat.registerReceiver(this, this.scheduledScan, new IntentFilter(Utility.IntentFilter.deepDetectiveScan(this)),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, this.scheduledScanCancel, new IntentFilter(Utility.IntentFilter.scanCancel(this)),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Replaces the progress notification under the same id and uses MAX priority when spies were
     * found. The running flag is cleared at the end even when no notification is posted.
     */
    private void showScheduledScanResults(boolean showNotification, boolean spiesDetected) {
        notificationManager.cancel(BackgroundService.DEEPDETECTIVE_LIVE_ID);
        NotificationCompat.Builder spyNotification = getNotification(this,
                " DD Live Scan", "Deep Detective™ Live Scan", spiesDetected ? Notification.Priority.MAX : Notification.Priority.LOW);
        spyNotification.setContentIntent(getPendingIntent(this, StartActivity.class, false));
        spyNotification.setContentTitle(getString(spiesDetected ? R.string.deepDetectiveLive_spiesDetected : R.string.deepDetectiveLive_name));
        spyNotification.setContentText(getString(spiesDetected ? R.string.press_to_view : R.string.device_safe));
        spyNotification.setColor(ContextCompat.getColor(getContext(), spiesDetected ? R.color.redNotification : R.color.greenNotification));
        spyNotification.setOngoing(false);
        Intent intent = new Intent(this, StartActivity.class);
        intent.putExtra("show-details", spiesDetected);
        // Its own request code: getPendingIntent's code 0 would share this PendingIntent, and its
        // next refresh would replace "show-details".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            spyNotification.setContentIntent(PendingIntent.getActivity(this, DEEPDETECTIVE_LIVE_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            spyNotification.setContentIntent(PendingIntent.getActivity(this, DEEPDETECTIVE_LIVE_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        if (showNotification && Settings.isNotificationsEnabled(this)) {
            notificationManager.notify(BackgroundService.DEEPDETECTIVE_LIVE_ID, spyNotification.build());
        }

        // Log and history entries are added only when spies were detected; a clean result leaves
        // the statistics untouched.
        if (spiesDetected) {
            Statistics.Statistic stats = Statistics.get(this, new Date());
            stats.logfile.add(0, new Statistics.Logfile(getString(R.string.deepDetectiveLive_spiesDetected)));
            stats.notifications.add(0, new Statistics.Notification(Statistics.Notification.Type.DeepDetective, "Deep Detective™ Live", getString(R.string.deepDetectiveLive_spiesDetected)));
            Statistics.update(this, stats);
        }

        this.isScheduledScanRunning = false;
    }

    /**
     * On screen off the AppChecker stops and, unless hardened mode is on, a silent stop is
     * scheduled for two minutes later. Screen on or unlock cancels that pending stop.
     */
    private void registerScreenChanges() {
        this.actionScreenChange = new BroadcastReceiver() {
            private int updateForeground = 0;
            // Created during onCreate on the main thread, so the delayed stop runs there.
            private final Handler delayHandler = new Handler();

            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    isScreenOff = true;
                    stopAppChecker();
                    if (!Settings.isHardenedMode(context)) {
                        delayHandler.removeCallbacksAndMessages(null);
                        delayHandler.postDelayed(() -> BackgroundService.this.stopProtection(true),
                                TimeUnit.MINUTES.toMillis(2));
                    }
                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    delayHandler.removeCallbacksAndMessages(null);
                    isScreenOff = false;
                    // Protection is restarted silently first, and the AppChecker starts in its
                    // callback whatever the result; with protection off or a call active it starts
                    // at once.
                    if (getProtection().isEnabled() && !isCallActive())
                        startProtection(true, success -> startAppChecker());
                    else
                        startAppChecker();
                } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                    delayHandler.removeCallbacksAndMessages(null);
                    // Trace: the counter starts at 0, and unlocks one to five raise it to 5. The
                    // sixth sees 5 > 4, resets it and rebuilds the foreground notification.
                    if (this.updateForeground > 4) {
                        this.updateForeground = 0;
                        startForeground(false);
                    } else
                        this.updateForeground++;
                }
            }
        };

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        // Registered with no export flag; these are system screen broadcasts.
        registerReceiver(this.actionScreenChange, intentFilter);
    }

    private void registerPackageChanges() {
        this.broadcastListener.registerPackageChanges(new Listener.PackageChanged() {
            @Override
            public void detectedNewPackage(String packageName) {
                // Clearing the cached package list makes ActivityWhitelist reload it after an
                // install or removal.
                ActivityWhitelist.installedPackages = null;
                // This checks only that the new app declares RECORD_AUDIO in its manifest, not
                // that it has been granted. The alert also needs the pro version and the standard
                // feature enabled.
                if (new Utility.AppPermission(getContext(), packageName).manifest(Manifest.permission.RECORD_AUDIO)
                        && CheckActivity.hasPro(getContext())
                        && Settings.isDeepDetectiveStdEnabled(getContext())) {
                    String appName = Utility.getAppName(getContext(), packageName);
                    NotificationCompat.Builder notification = getNotification(getContext(),
                            " DD", "Deep Detective™", Notification.Priority.MAX);
                    notification.setContentTitle(String.format(getString(R.string.new_app_detected), appName));
                    notification.setContentText(packageName);
                    notification.setColor(ContextCompat.getColor(getContext(), R.color.orangeNotification));
                    notification.setContentIntent(getPendingIntent(getContext(), StartActivity.class, true));
                    notification.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    notification.setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE);
                    notification.setGroup("deep_detective");
                    notification.setGroupSummary(true);
                    if (Settings.isNotificationsEnabled(getContext())) {
                        // The id comes from the current time cast to int, so each install alert
                        // stacks instead of replacing an earlier one.
                        notificationManager.notify((int) System.currentTimeMillis(), notification.build());
                    }

                    Statistics.Statistic stats = Statistics.get(getContext(), new Date());
                    Statistics.protocolApp(getContext(), packageName, !getProtection().isEnabled());
                    // A new app counts as blocked, and raises the counter, when protection is
                    // enabled at install time.
                    if (getProtection().isEnabled()) {
                        Statistics.addCount(getContext());
                        stats.blockedApps.add(0, packageName);
                    } else
                        stats.notBlockedApps.add(0, packageName);
                    stats.notifications.add(0, new Statistics.Notification(Statistics.Notification.Type.DeepDetective, "Deep Detective™",
                            getString(R.string.new_app) + " " + appName + "."));
                    stats.newDetectedApps.add(0, packageName);
                    stats.logfile.add(0, new Statistics.Logfile(getString(R.string.new_app) + " " + appName));
                    Statistics.update(getContext(), stats);
                }
            }

            @Override
            public void detectedNewSpyware(Spyware spyware) {
                // Acts only for results marked as threats, with a subscription and the live
                // feature enabled; the threat is stored in DeviceStatus before the alert is
                // posted.
                if (spyware.isThreat() && CheckActivity.hasSubscription(getContext()) && Settings.isDeepDetectiveLiveEnabled(getContext())) {
                    getApp().putThreats(spyware);
                    NotificationCompat.Builder notification = BackgroundService.getNotification(getContext(),
                            " DD Live", "Deep Detective Live", Notification.Priority.MAX);
                    notification.setContentTitle(getString(R.string.deepDetectiveLive_spiesDetected));
                    notification.setContentText(getString(R.string.press_to_view));
                    notification.setColor(ContextCompat.getColor(getContext(), R.color.redNotification));
                    notification.setContentIntent(getPendingIntent(getContext(), StartActivity.class, false));
                    notification.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    notification.setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE);
                    notification.setGroup("deep_detective_live");
                    notification.setGroupSummary(true);
                    if (Settings.isNotificationsEnabled(getContext())) {
                        notificationManager.notify((int) System.currentTimeMillis(), notification.build());
                    }
                }
            }

            @Override
            public void packageRemoved(String packageName) {
                // Clears the cached package list; removing the package's threat entry is
                // best-effort, and any exception is swallowed.
                ActivityWhitelist.installedPackages = null;
                try {
                    getApp().removeThreat(packageName);
                } catch (Exception ignored) {
                }
            }
        });
    }
}
