/*
 * Runs as a foreground service whose custom notification shows whether the microphone is protected
 * and switches that state when tapped. onStartCommand sets things up once: the toggle receiver,
 * the local update receiver, the handler, and finally the notification. createNotification
 * registers the toggle receiver and attaches a broadcast PendingIntent that carries a random
 * token. A tap blocks or unblocks through MicGuard, checks the result after delayMillis, updates
 * the "micDisabled" preference and redraws the notification. Unblocking may also schedule an
 * automatic re-block on the handler.
 */
package com.renneza.mglibrary;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class RunningService extends Service {
    private BroadcastReceiver toggleReceiver;
    private BroadcastReceiver updateReceiver;
    /**
     * Holds only the pending automatic re-block. A non-null value also shows that setup in
     * onStartCommand has already run.
     */
    private Handler handler;
    private NotificationCompat.Builder notificationBuilder;
    private RemoteViews notificationViews;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * How long to wait after a block or unblock request before MicGuard.isMicBlocked is read to
     * confirm the change.
     */
    private int delayMillis = 150;
    /**
     * Generated anew in each createNotification call; the toggle receiver accepts only intents
     * whose "token" extra equals it.
     */
    private String toggleToken;

    private void createNotification() {
        toggleToken = UUID.randomUUID().toString();
        // The receiver is registered here, so createToggleReceiver must already have run.
        registerReceiver(toggleReceiver, new IntentFilter("com.renneza.mglibrary.onclick"));

        Intent toggleIntent = new Intent("com.renneza.mglibrary.onclick");
        toggleIntent.setPackage(getPackageName());
        toggleIntent.putExtra("token", toggleToken);
        // The explicit package and the token extra limit which broadcasts can trigger a toggle.
        // FLAG_IMMUTABLE keeps the extras fixed, and FLAG_UPDATE_CURRENT replaces an earlier
        // PendingIntent's extras with the new token.
        PendingIntent togglePendingIntent = PendingIntent.getBroadcast(this, 0, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationViews = new RemoteViews(getPackageName(), R.layout.notification_running);
        notificationViews.setTextViewText(R.id.tf_titel, getResources().getString(MicGuard.isProtected(this) ? R.string.mic_protected : R.string.mic_unprotected));
        notificationViews.setTextViewText(R.id.tf_subtitel, getResources().getString(MicGuard.isProtected(this) ? R.string.press_here_unblock : R.string.press_here_block));
        notificationViews.setImageViewResource(R.id.symbol, MicGuard.isProtected(this) ? R.mipmap.widget_notification_enabled : R.mipmap.widget_notification_disabled);
        notificationViews.setOnClickPendingIntent(R.id.body, togglePendingIntent);

        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(MicGuard.isProtected(this) ? R.mipmap.widget_notification_enabled : R.mipmap.widget_notification_disabled)
                .setContent(notificationViews)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        // refreshNotification reuses the same notification id, so the notification shown is
        // replaced rather than duplicated.
        startForeground(536787, notificationBuilder.build());
    }

    //Toggles the microphone block when the notification is tapped
    private void createToggleReceiver() {
        toggleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Ignores null intents, taps that arrive before a token exists, and intents with a
                // missing or different token.
                if (intent == null || toggleToken == null || !toggleToken.equals(intent.getStringExtra("token"))) {
                    return;
                }
                final PreferenceStore store = new PreferenceStore(context);
                // Cancels any pending automatic re-block. The short confirmation checks are posted
                // on separate Handlers and are not cancelled here.
                handler.removeCallbacksAndMessages(null);
                store.putBoolean("currently_in_autoprotectionmode", false);
                // The toast reads the state before the change, so it announces the state being
                // switched to.
                ToastHelper.show(context, context.getResources().getString(MicGuard.isProtected(context) ? R.string.mic_unprotected : R.string.mic_protected));
                if (MicGuard.isProtected(context)) {
                    MicGuard.unblockMic(context);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // Runs delayMillis after the unblock request. "micDisabled" is cleared
                            // only when the mic reads as unblocked; otherwise the error is shown
                            // both as a Toast and through ToastHelper.
                            boolean blocked = MicGuard.isMicBlocked(RunningService.this);
                            if (!blocked) {
                                store.putBoolean("micDisabled", false);
                            } else {
                                Toast.makeText(RunningService.this, getResources().getString(R.string.error_blocking), Toast.LENGTH_LONG).show();
                                ToastHelper.show(RunningService.this, getResources().getString(R.string.error_blocking));
                            }
                            refreshNotification();
                            MicGuard.notifyChanged(context);
                        }
                    }, delayMillis);

                    // Auto-toggle defaults to on for pro users. A stored time of 300000 ms shows
                    // "5 min" and re-blocks after five minutes unless a later tap clears the
                    // handler first; toMinutes truncates, so 90000 ms shows "1 min".
                    if (store.getBoolean("savekey_autotoggle", BaseActivity.isPro(context))) {
                        store.putBoolean("currently_in_autoprotectionmode", true);

                        final int blockingTime = store.getInt("savekey_autotoggletime", Settings.timeoutOptions[0]);
                        Toast.makeText(context, context.getResources().getString(R.string.block_atomatically) + " " + TimeUnit.MILLISECONDS.toMinutes(blockingTime) + " min", Toast.LENGTH_LONG).show();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The flag is cleared before blocking, so auto-protection mode
                                // ends even if the block fails.
                                store.putBoolean("currently_in_autoprotectionmode", false);
                                MicGuard.blockMic(context);
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        boolean blocked = MicGuard.isMicBlocked(RunningService.this);
                                        if (blocked) {
                                            store.putBoolean("micDisabled", true);
                                        } else {
                                            Toast.makeText(RunningService.this, getResources().getString(R.string.change_impossible), Toast.LENGTH_LONG).show();
                                            ToastHelper.show(RunningService.this, getResources().getString(R.string.error_blocking));
                                        }
                                        refreshNotification();
                                        MicGuard.notifyChanged(context);
                                    }
                                }, delayMillis);
                            }
                        }, blockingTime);
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.mic_unprotected), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Blocking takes no timer; it is confirmed only by the delayed isMicBlocked
                    // check.
                    MicGuard.blockMic(context);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            boolean blocked = MicGuard.isMicBlocked(RunningService.this);
                            if (blocked) {
                                store.putBoolean("micDisabled", true);
                            } else {
                                Toast.makeText(RunningService.this, getResources().getString(R.string.change_impossible), Toast.LENGTH_LONG).show();
                                ToastHelper.show(RunningService.this, getResources().getString(R.string.error_blocking));
                            }
                            refreshNotification();
                            MicGuard.notifyChanged(context);
                        }
                    }, delayMillis);
                }
            }
        };
    }

    private void registerUpdateReceiver() {
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshNotification();
            }
        };

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
        // reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("com.renneza.mglibrary.update.runningservice"));
    }

    /**
     * Called from the delayed toggle checks and the update receiver. The views are changed only
     * once createNotification has built them.
     */
    public void refreshNotification() {
        if (notificationViews != null) {
            notificationViews.setTextViewText(R.id.tf_titel, getResources().getString(MicGuard.isProtected(this) ? R.string.mic_protected : R.string.mic_unprotected));
            notificationViews.setTextViewText(R.id.tf_subtitel, getResources().getString(MicGuard.isProtected(this) ? R.string.press_here_unblock : R.string.press_here_block));
            notificationViews.setImageViewResource(R.id.symbol, MicGuard.isProtected(this) ? R.mipmap.widget_notification_enabled : R.mipmap.widget_notification_disabled);
            notificationBuilder.setSmallIcon(MicGuard.isProtected(this) ? R.mipmap.widget_notification_enabled : R.mipmap.widget_notification_disabled);
        }

        // Sends a different action from the one this service listens to, so the redraw does not
        // trigger itself again.
        localBroadcastManager.sendBroadcast(new Intent("com.renneza.mglibrary.update.gui"));
        // Calling startForeground again with the same id pushes the edited views and icon to the
        // notification already shown.
        startForeground(536787, notificationBuilder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns no interface.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes a pending re-block so it cannot fire after the service is gone, then unregisters
        // both receivers.
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(toggleReceiver);
        localBroadcastManager.unregisterReceiver(updateReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while running keeps its receivers and handler (so a pending re-block stays
        // cancellable) and only redraws the notification.
        if (handler != null) {
            refreshNotification();
            return Service.START_STICKY;
        }
        // createNotification runs last because it registers toggleReceiver, and
        // refreshNotification, which its receivers reach, needs localBroadcastManager and
        // notificationBuilder.
        createToggleReceiver();
        registerUpdateReceiver();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler();

        createNotification();
        return Service.START_STICKY;
    }
}
