/*
 * Shows one switch that mirrors Settings.isWhitelistWithSystemApp and saves each change under
 * system_apps2 in the inherited tinyDB store.
 */
package com.renneza.microguard.activity.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.R;
import com.renneza.microguard.utility.Utility;

public class SettingsWhitelist extends CheckActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_whitelist);
        Utility.ToolbarUtility.setup(this, getString(R.string.settings_header_whitelist));

        initWhitelist();
    }

    private void initWhitelist() {
        SwitchCompat switchWhitelist = findViewById(R.id.switchWhistlist);
        RelativeLayout mSystem = findViewById(R.id.mSystem);
        // Set before the listener is attached, so opening the screen stores nothing.
        switchWhitelist.setChecked(Settings.isWhitelistWithSystemApp(this));
        // The surrounding row forwards taps to the switch, so the whole row toggles it.
        mSystem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchWhitelist.performClick();
            }
        });
        switchWhitelist.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every change is written at once, whether it comes from the switch or from the
                // row.
                tinyDB.putBoolean("system_apps2", isChecked);
            }
        });
    }
}
