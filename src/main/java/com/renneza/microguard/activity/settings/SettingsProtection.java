/*
 * Builds the protection settings screen: a pass-code switch, a protection-mode seek bar, hardened
 * and stealth switches, and an auto-protection time seek bar. onCreate wires each control in turn.
 * Each control reads its starting state from Settings and writes user changes to tinyDB under a
 * fixed key. The pass-code switch stores nothing itself: it hands off to ActivityAuthentication,
 * and onResume resyncs it from Settings when the screen comes back. The auto-protection control
 * saves only when hasPro is true.
 */
package com.renneza.microguard.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.R;
import com.renneza.microguard.activity.ActivityAuthentication;
import com.renneza.microguard.activity.ActivityInApp;
import com.renneza.microguard.utility.Utility;

import java.util.Arrays;

public class SettingsProtection extends CheckActivity {
    /**
     * Kept as a field because onResume reads it. It is assigned in initPassCode, so it is set
     * before the first onResume.
     */
    private SwitchMaterial switchPassCode;

    /**
     * Lets the anonymous listeners below get the activity as a Context without writing
     * SettingsProtection.this.
     */
    private Context getContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_protection);
        applyInsetsWithInitialPadding(findViewById(android.R.id.content));
        Utility.ToolbarUtility.setup(this, getString(R.string.settings_header_protection));
        initPassCode();
        initProtectionMode();
        hardenedProtection();
        initStealthMode();
        initAutoProtection();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume because ActivityAuthentication may have set or removed the pass
        // code while the switch still showed its reverted, old state.
        switchPassCode.setChecked(Settings.isPassCodeSet(this));
    }

    private void initPassCode() {
        RelativeLayout passCodeRow = findViewById(R.id.mPasscode);
        // Makes the whole row a toggle. performClick runs the same click listener as a tap on the
        // switch itself.
        passCodeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchPassCode.performClick();
            }
        });
        switchPassCode = findViewById(R.id.mSwitchpasscode);
        switchPassCode.setOnTouchListener(this);
        switchPassCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Revert the toggle; the state is applied once authentication finishes
                switchPassCode.setChecked(!switchPassCode.isChecked());
                Intent intent = new Intent(getContext(), ActivityAuthentication.class);
                // auth_key is EXTRA_AUTH_SET when no "Build" string is stored, otherwise EXTRA_AUTH_REMOVE.
                if (tinyDB.getString("Build", null) == null) {
                    intent.putExtra("auth_key", ActivityAuthentication.EXTRA_AUTH_SET);
                } else {
                    intent.putExtra("auth_key", ActivityAuthentication.EXTRA_AUTH_REMOVE);
                }
                // Nothing is saved here. The outcome shows only when onResume rereads
                // Settings.isPassCodeSet.
                startActivity(intent);
            }
        });
    }

    private void initProtectionMode() {
        AppCompatSeekBar seekbarProtectionMode = findViewById(R.id.seekbarProtectionMode);
        // This setProgress call is not fromUser, so loading the stored mode neither writes it back
        // nor broadcasts a restart.
        seekbarProtectionMode.setProgress(Settings.getProtectionMode(this));
        seekbarProtectionMode.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Every user step of the drag writes the new mode and sends a broadcast, not
                    // just the final position.
                    tinyDB.putInt("protection_mode", progress);
                    // LocalBroadcastManager delivers only within this app's process, asking
                    // whatever listens there to restart protection with the new mode.
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                            new Intent(Utility.IntentFilter.restartProtection(getContext())));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void hardenedProtection() {
        SwitchCompat mSwitchHardened = findViewById(R.id.switchHardened);
        RelativeLayout hardenedRow = findViewById(R.id.hardened);
        hardenedRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSwitchHardened.performClick();
            }
        });
        // The stored state is set before the listener is attached, so loading it does not write
        // the same value back to tinyDB.
        mSwitchHardened.setChecked(Settings.isHardenedMode(this));
        mSwitchHardened.setOnTouchListener(this);
        mSwitchHardened.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tinyDB.putBoolean("hardened_mode_enabled", isChecked);
            }
        });
    }

    private void initStealthMode() {
        // The stealth area is made visible every time, with no condition.
        findViewById(R.id.stealthArea).setVisibility(View.VISIBLE);
        SwitchCompat mSwitchStealth = findViewById(R.id.switchStealth);
        RelativeLayout stealthRow = findViewById(R.id.stealth);
        stealthRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSwitchStealth.performClick();
            }
        });
        // Same order as the hardened switch: state first, then the listener, so the initial sync
        // does not trigger a write.
        mSwitchStealth.setChecked(Settings.isStealthMode(this));
        mSwitchStealth.setOnTouchListener(this);
        mSwitchStealth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tinyDB.putBoolean("stealth_mode_enabled", isChecked);
            }
        });
    }

    private void initAutoProtection() {
        AppCompatSeekBar seekbarProtection = findViewById(R.id.seekbarAutoProtection);
        LinearLayout autoProtectin = findViewById(R.id.proAutoProtect);
        // The upsell row shows only for non-pro users. Tapping it opens the in-app purchase
        // screen.
        autoProtectin.setVisibility(!hasPro ? View.VISIBLE : View.GONE);
        autoProtectin.setOnClickListener(view -> {
            startActivity(true, new Intent(this, ActivityInApp.class));
        });
        // Set seekbar progress
        int index = Arrays.asList(Settings.timesAutoProtection).indexOf(Settings.getAutoProtectionTime(this));
        seekbarProtection.setProgress(index);
        // Handle clicks
        seekbarProtection.setAlpha(hasPro ? 1 : 0.5f);
        seekbarProtection.setClickable(hasPro);
        seekbarProtection.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes every touch, so a non-pro user cannot drag the thumb.
                // Returning false lets the SeekBar handle the touch as usual.
                return !hasPro;
            }
        });
        seekbarProtection.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (hasPro) {
                    // Second gate on hasPro. Progress i maps back to a time by index: for example,
                    // i = 2 stores timesAutoProtection[2] under savekey_autotoggletime.
                    tinyDB.putInt("savekey_autotoggletime", Settings.timesAutoProtection[i]);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
