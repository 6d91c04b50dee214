/*
 * An invisible pass-through activity. It shows a blank layout and relays its launch intent's
 * package_name extra as a local broadcast built from Utility.IntentFilter.customWidget. It then
 * finishes at once.
 */
package com.renneza.microguard.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renneza.microguard.R;

public class ShortcutHelper extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blank);

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Utility.IntentFilter.customWidget(this)).putExtra("package_name", getIntent().getStringExtra("package_name")));

        finish();
    }

}
