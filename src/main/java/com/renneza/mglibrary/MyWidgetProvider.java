/*
 * Runs a home-screen widget with one button that toggles microphone protection through MicGuard.
 * onUpdate draws the button icon from the current protection state and makes a click broadcast the
 * custom action back to this provider. onReceive handles that action by flipping protection. 100
 * ms later it checks whether the mic is really blocked, stores the result as "micDisabled", shows
 * a toast and makes sure the running service is up. It then pushes the new icon to every instance
 * of the widget.
 */
package com.renneza.mglibrary;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.RemoteViews;
import android.widget.Toast;

public class MyWidgetProvider extends AppWidgetProvider {
	/**
	 * This is shared between onReceive and its delayed runnable. A new click replaces it before an
	 * earlier runnable has read it.
	 */
	private RemoteViews views;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The base class turns standard widget broadcasts, such as updates, into calls like
		// onUpdate.
		super.onReceive(context, intent);

		if (intent.getAction().equals(context.getString(R.string.myAction))) {
			final PreferenceStore prefs = new PreferenceStore(context.getApplicationContext());
			// Built fresh on each click and read later by the delayed runnable. The full update
			// replaces the widget's views, so they carry the button's click intent of onUpdate too.
			views = new RemoteViews(context.getPackageName(), R.layout.layout_widget);
			// Same request code 0 and same action as in onUpdate, so a click keeps sending the
			// toggle broadcast after this update.
			views.setOnClickPendingIntent(R.id.update, PendingIntent.getBroadcast(context, 0, new Intent(context, MyWidgetProvider.class).setAction(context.getString(R.string.myAction)), PendingIntent.FLAG_IMMUTABLE));

			if (MicGuard.isProtectionEnabled(context)) {
				MicGuard.disableProtection(context);

				// The icon and toast follow what isMicBlocked reports 100 ms later, not the state
				// that was asked for.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (!MicGuard.isMicBlocked(context)) {
							prefs.putBoolean("micDisabled", false);
							views.setImageViewResource(R.id.update, R.mipmap.ic_widget_unprotected);
							ToastHelper.show(context, context.getResources().getString(R.string.mic_unprotected));
						} else {
							// The mic is still blocked, so disabling failed: the icon stays on
							// protected and the error toast is shown.
							prefs.putBoolean("micDisabled", true);
							views.setImageViewResource(R.id.update, R.mipmap.ic_widget_protected);
							ToastHelper.show(context, context.getResources().getString(R.string.error_unblocking));
						}

						NotificationCenter.ensureServiceRunning(context);

						AppWidgetManager mWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
						mWidgetManager.updateAppWidget(new ComponentName(context, MyWidgetProvider.class), views);
					}
				}, 100);
			} else {
				MicGuard.enableProtection(context);

				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (MicGuard.isMicBlocked(context)) {
							prefs.putBoolean("micDisabled", true);
							views.setImageViewResource(R.id.update, R.mipmap.ic_widget_protected);
							ToastHelper.show(context, context.getResources().getString(R.string.mic_protected));
						} else {
							prefs.putBoolean("micDisabled", false);
							views.setImageViewResource(R.id.update, R.mipmap.ic_widget_unprotected);
							ToastHelper.show(context, context.getResources().getString(R.string.error_blocking));
							// When enabling fails, an extra long toast follows the short one.
							Toast.makeText(context, context.getResources().getString(R.string.change_impossible), Toast.LENGTH_LONG).show();
						}

						NotificationCenter.ensureServiceRunning(context);

						AppWidgetManager mWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
						mWidgetManager.updateAppWidget(new ComponentName(context, MyWidgetProvider.class), views);
					}
				}, 100);
			}
		}
	}

	@Override
	public void onUpdate(final Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout_widget);

		// The initial icon follows the protection setting, while clicks set it from the actual
		// blocked state.
		if (MicGuard.isProtectionEnabled(context)) {
			views.setImageViewResource(R.id.update, R.mipmap.ic_widget_protected);
		} else {
			views.setImageViewResource(R.id.update, R.mipmap.ic_widget_unprotected);
		}

		Intent intent = new Intent(context, MyWidgetProvider.class);
		intent.setAction(context.getString(R.string.myAction));

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.update, pendingIntent);

		// Updating by ComponentName redraws all instances of this widget, not only those in
		// appWidgetIds.
		appWidgetManager.updateAppWidget(new ComponentName(context, MyWidgetProvider.class), views);
	}
}
