/*
 * Shows the microphone protection state as a Quick Settings tile and lets a tap toggle it or open
 * the app. While the tile is listening, it watches the default shared preferences, and a change to
 * the protection setting key redraws the tile. onStopListening removes that listener again. A tap
 * with RECORD_AUDIO granted and BackgroundService running posts an EventBus toggle message.
 * Otherwise the tap starts the service directly when battery optimizations are ignored, or opens
 * StartActivity and collapses the panel.
 */
package com.renneza.microguard.modules.tile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.renneza.microguard.R;
import com.renneza.microguard.activity.StartActivity;
import com.renneza.microguard.activity.settings.Settings;
import com.renneza.microguard.model.event.MessageEvent;
import com.renneza.microguard.modules.protection.Protection;
import com.renneza.microguard.service.BackgroundService;
import com.renneza.microguard.utility.Utility;

import org.greenrobot.eventbus.EventBus;

public class ToggleTileService extends TileService implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Takes both the tile state and the icon from Protection.isEnabled. Does nothing when
     * getQsTile returns null, for example when the system has no tile bound.
     */
    private void updateTile() {
        Tile tile = getQsTile();
        if (tile != null) {
            if (Protection.isEnabled(this)) {
                tile.setState(Tile.STATE_ACTIVE);
                tile.setIcon(Icon.createWithResource(this, R.drawable.ic_mic_active));
            } else {
                tile.setState(Tile.STATE_INACTIVE);
                tile.setIcon(Icon.createWithResource(this, R.drawable.ic_mic_inactive));
            }

            // Any Throwable from pushing the tile to the system is printed and swallowed, so a
            // failed redraw does not take down the service.
            try {
                tile.updateTile();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("StartActivityAndCollapseDeprecated")
    @Override
    public void onClick() {
        super.onClick();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            if (Utility.isMyServiceRunning(this, BackgroundService.class)) {
                // unlockAndRun makes the user unlock a locked device before the toggle is posted.
                // The tile itself is only redrawn later, when the protection preference key
                // changes.
                unlockAndRun(() -> EventBus.getDefault().post(new MessageEvent("event_toggle_protection")));
            } else {
                // With the service stopped, it is started in the foreground only when battery
                // optimizations are ignored for the app. Otherwise the user is sent to
                // StartActivity.
                if (Utility.isIgnoringBatteryOptimizations(getApplicationContext())) {
                    ContextCompat.startForegroundService(getApplicationContext(), new Intent(getApplicationContext(), BackgroundService.class));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startActivityAndCollapse(BackgroundService.getPendingIntent(this, StartActivity.class, false));
                } else {
                    Intent intent = new Intent(this, StartActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityAndCollapse(intent);
                }
            }
        } else {
            // Without the microphone permission, no toggle happens. StartActivity is opened with
            // the same API 34 split as above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivityAndCollapse(BackgroundService.getPendingIntent(this, StartActivity.class, false));
            } else {
                Intent intent = new Intent(this, StartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityAndCollapse(intent);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the protection key triggers a redraw; writes to any other preference are ignored.
        if (key.equals(Settings.getSaveKeyProtection())) {
            updateTile();
        }
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        // The tile is drawn once with the current state before the listener is registered, so it
        // is correct even if no preference changes while visible.
        updateTile();

        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStopListening() {
        super.onStopListening();

        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }
}
