/*
 * Builds the protection settings screen from four sections, each set up in onCreate: a passcode
 * switch, a protection-mode seek bar, a stealth switch and an auto-protection seek bar. Edits are
 * written straight to the inherited tinyDB store, and current values are read back through
 * Settings. The isMG and hasPro flags decide which sections are shown and whether their edits are
 * saved. The passcode switch never keeps a tapped state; it hands off to ActivityAuthentication
 * and is resynced in onResume, so initPassCode must run before onResume first reads the field.
 */
package com.renneza.guardproject.activity.settings;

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

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renneza.microguard.CheckActivity;
import com.renneza.guardproject.R;
import com.renneza.guardproject.activity.ActivityAuthentication;
import com.renneza.microguard.activity.settings.Settings;
import com.renneza.microguard.modules.protection.Protection;
import com.renneza.microguard.utility.Utility;

import java.util.Arrays;

public class SettingsProtection extends CheckActivity {

    /**
     * Kept as a field because onResume refreshes it after returning from authentication; assigned
     * in initPassCode.
     */
    private SwitchMaterial switchPassCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_protection);
        Utility.ToolbarUtility.setup(this, getString(R.string.settings_header_protection));

        initPassCode();
        initProtectionMode();
        initStealthMode();
        initAutoProtection();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start and on every return, so the switch shows whether a passcode exists
        // after ActivityAuthentication finishes, not the state the user tapped.
        switchPassCode.setChecked(Settings.isPassCodeSet(this));
    }

    private void initPassCode() {
        RelativeLayout mPasscode = findViewById(R.id.mPasscode);
        // Tapping the whole row forwards to the switch, so the row and the switch go through the
        // same authentication path.
        mPasscode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchPassCode.performClick();
            }
        });

        switchPassCode = findViewById(R.id.mSwitchpasscode);
        switchPassCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Undo the toggle; the real state is set again in onResume after authentication
                switchPassCode.setChecked(!switchPassCode.isChecked());
                Intent intent = new Intent(getContext(), ActivityAuthentication.class);
                // auth_key is EXTRA_AUTH_SET while no "Build" string is stored and
                // EXTRA_AUTH_REMOVE once one exists.
                if (tinyDB.getString("Build", null) == null) {
                    intent.putExtra("auth_key", ActivityAuthentication.EXTRA_AUTH_SET);
                } else intent.putExtra("auth_key", ActivityAuthentication.EXTRA_AUTH_REMOVE);
                startActivity(intent);
            }
        });
    }

    private void initProtectionMode() {
        View categoryProtection = findViewById(R.id.protectionMode);
        // The section is hidden when isMG is false, and the listener below also checks isMG, so
        // nothing is stored in that case.
        categoryProtection.setVisibility(isMG ? View.VISIBLE : View.GONE);

        AppCompatSeekBar seekProtection = findViewById(R.id.seekbarProtectionMode);
        // Set before the listener is attached, so loading the stored mode neither writes it back
        // nor sends a broadcast.
        seekProtection.setProgress(Settings.getProtectionMode(this));
        seekProtection.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser filters out programmatic setProgress calls, so only drags by the user
                // persist the mode.
                if (fromUser && isMG) {
                    tinyDB.putInt("protection_mode", progress);
                    // The broadcasts go out only when protection is already on; changing the mode
                    // while it is off just stores it.
                    if (Protection.isEnabled(getContext())) {
                        // Toggle protection off and on again so the new mode is applied
                        sendBroadcast(new Intent(Utility.IntentFilter.toggleProtection(getContext())).putExtra("silent", true));
                        sendBroadcast(new Intent(Utility.IntentFilter.toggleProtection(getContext())).putExtra("silent", true));
                    }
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

    private void initStealthMode() {
        View categoryStealth = findViewById(R.id.stealthArea);
        categoryStealth.setVisibility(isMG ? View.VISIBLE : View.GONE);

        SwitchCompat switchStealth = findViewById(R.id.switchStealth);
        RelativeLayout stealth = findViewById(R.id.stealth);
        stealth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchStealth.performClick();
            }
        });
        // Applied before the change listener exists, so opening the screen does not rewrite
        // stealth_mode_enabled.
        switchStealth.setChecked(Settings.isStealthMode(this));
        switchStealth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isMG)
                    tinyDB.putBoolean("stealth_mode_enabled", isChecked);
            }
        });
    }

    private void initAutoProtection() {
        AppCompatSeekBar seekAutoProtect = findViewById(R.id.seekbarAutoProtection);

        LinearLayout proAutoProtect = findViewById(R.id.proAutoProtect);
        proAutoProtect.setVisibility(hasPro ? View.GONE : View.VISIBLE);
        // The bar position is the index of the stored time in Settings.timesAutoProtection, not
        // the time itself; if the stored time is not in that array, indexOf gives -1.
        seekAutoProtect.setProgress(Arrays.asList(Settings.timesAutoProtection).indexOf(Settings.getAutoProtectionTime(this)));
        // Without pro the bar is dimmed to half opacity and made non-clickable.
        seekAutoProtect.setAlpha(hasPro ? 1 : (float) 0.5);
        seekAutoProtect.setClickable(hasPro);
        seekAutoProtect.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch when hasPro is false, so the bar cannot be
                // dragged; with pro, false lets the SeekBar handle the touch normally.
                return !hasPro;
            }
        });
        seekAutoProtect.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Turns the index back into its time value; for example progress 2 stores the
                // third entry of timesAutoProtection under savekey_autotoggletime.
                if (hasPro)
                    tinyDB.putInt("savekey_autotoggletime", Settings.timesAutoProtection[progress]);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Returns the activity itself for use inside anonymous listeners, where this would refer to
     * the listener.
     */
    private Context getContext() {
        return this;
    }
}
