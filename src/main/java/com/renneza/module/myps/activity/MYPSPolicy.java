/*
 * Opens a screen that loads one of two bundled HTML files into a WebView and titles the toolbar to
 * match.
 */
package com.renneza.module.myps.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.renneza.module.myps.R;
import com.renneza.module.myps.utils.Utility;

/**
 * Shows the account's privacy policy (extra "view" 0) or data protection statement (1) from the
 * app's assets.
 */
public class MYPSPolicy extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myps_activity_policy);
        applyInsetsWithInitialPadding(findViewById(android.R.id.content));

        // Only 1 selects the statement; a missing extra defaults to 0, and any other value also
        // gives the policy.
        boolean statement = getIntent().getIntExtra("view", 0) == 1;
        Utility.ToolbarUtility.setup(MYPSPolicy.this, getString(statement ? R.string.myps_statement_item : R.string.myps_policy_item));
        ((WebView) findViewById(R.id.mWebView)).loadUrl("file:///android_asset/" + (statement ? "myps_statement.html" : "myps_policy.html"));
    }
}
