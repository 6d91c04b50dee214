/*
 * Home screen widget whose single image shows the protected or unprotected state and whose tap
 * toggles protection. update builds the views and pushes them to every instance of this provider.
 * A tap sends a broadcast back to this class with the action from Utility.IntentFilter.homeWidget.
 * onReceive turns that broadcast into the same EventBus toggle message that the Quick Settings
 * tile posts.
 */
package com.renneza.microguard.modules.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.renneza.microguard.R;
import com.renneza.microguard.model.event.MessageEvent;
import com.renneza.microguard.modules.protection.Protection;
import com.renneza.microguard.utility.Utility;

import org.greenrobot.eventbus.EventBus;

public class HomeScreenWidget extends AppWidgetProvider {

    /**
     * Static so that other code can refresh the widget without a provider instance. The enabled
     * flag picks the protected or unprotected icon.
     */
    public static void update(Context context, boolean enabled) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_homescreen);
        remoteViews.setImageViewResource(R.id.update, enabled ? R.mipmap.ic_widget_protected : R.mipmap.ic_widget_unprotected);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
        // FLAG_IMMUTABLE is added only from API 23.
        remoteViews.setOnClickPendingIntent(R.id.update, PendingIntent.getBroadcast(context, 0,
                new Intent(context, HomeScreenWidget.class).setAction(Utility.IntentFilter.homeWidget(context)), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));

        // Failures from the widget manager are swallowed, so calling update when no widget can be
        // reached has no effect.
        try {
            AppWidgetManager man = AppWidgetManager.getInstance(context);
            ComponentName comp = new ComponentName(context, HomeScreenWidget.class);
            man.updateAppWidget(comp, remoteViews);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The super call comes first, so standard widget broadcasts still reach onUpdate. Only the
        // home-widget action is handled here.
        super.onReceive(context, intent);
        if (intent != null) {
            if (intent.getAction() != null && intent.getAction().equals(Utility.IntentFilter.homeWidget(context))) {
                EventBus.getDefault().post(new MessageEvent("event_toggle_protection"));
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // The passed widget ids are not used; every instance is redrawn with the current
        // protection state.
        update(context, Protection.isEnabled(context));
    }
}
