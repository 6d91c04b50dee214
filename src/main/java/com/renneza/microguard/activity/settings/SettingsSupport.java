/*
 * Shows the support screen. Its rows open a FAQ web page, two social profiles behind confirmation
 * dialogs, the app share sheet and a full restart of the app. onCreate binds each row to one of
 * the listener fields, which are created by field initialisers before onCreate runs. Outside links
 * are opened through external activities. When no activity can handle a link, the
 * ActivityNotFoundException is caught and ignored, so the tap does nothing visible.
 */
package com.renneza.microguard.activity.settings;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.renneza.microguard.BaseActivity;
import com.renneza.microguard.R;
import com.renneza.microguard.activity.StartActivity;
import com.renneza.microguard.utility.CustomDialog;
import com.renneza.microguard.utility.Utility;
import com.renneza.microguard.utility.language.Language;

import java.util.Arrays;

public class SettingsSupport extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_support);
        applyInsetsWithInitialPadding(findViewById(android.R.id.content));
        Utility.ToolbarUtility.setup(this, getString(R.string.settings_header_support_new));
        // Despite its name, click_mail sends no email; it opens the localized FAQ web page.
        findViewById(R.id.mail).setOnClickListener(click_mail);
        findViewById(R.id.facebook).setOnClickListener(click_facebook);
        findViewById(R.id.twitter).setOnClickListener(click_twitter);
        findViewById(R.id.share).setOnClickListener(click_share);
        findViewById(R.id.stop).setOnClickListener(click_stop);
    }

    /**
     * Asks for confirmation, then relaunches the app from StartActivity in a fresh process. Cancel
     * just dismisses the dialog.
     */
    private final View.OnClickListener click_stop = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CustomDialog dialog = new CustomDialog(SettingsSupport.this);
            dialog.setTitle(String.format(getString(R.string.close_restart), getString(R.string.app_name)));
            dialog.setMessage(getString(R.string.restart_desc));
            dialog.setNegativeButton(android.R.string.cancel, null);
            dialog.setPositiveButton(R.string.restart, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(SettingsSupport.this, StartActivity.class);
                    // NEW_TASK starts StartActivity as its own task instead of placing it in the
                    // task that finishAffinity is about to close.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    // Closes this activity and the ones below it with the same affinity. The
                    // launch request was already issued, so the restart still happens.
                    finishAffinity();
                    // Ends the process outright, so the relaunched StartActivity begins with no
                    // leftover in-memory state. The steps must stay in this order because nothing
                    // after exit runs.
                    Runtime.getRuntime().exit(0);
                }
            });
            dialog.show();
        }
    };

    private final View.OnClickListener click_mail = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openWebPage();
        }

        // Only "en" and "de" have FAQ pages. Any other language falls back to English: "de" gives
        // "de", "fr" gives "en".
        private String getLocale() {
            String language = Language.getLanguage();
            if (Arrays.asList(new String[]{"en", "de"}).contains(language)) {
                return language;
            } else {
                return "en";
            }
        }

        // Opens the FAQ in a Custom Tab styled with the app colours, falling back to a plain
        // browser intent.
        private void openWebPage() {
            CustomTabColorSchemeParams.Builder mParams = new CustomTabColorSchemeParams.Builder();
            mParams.setToolbarColor(ContextCompat.getColor(SettingsSupport.this, R.color.colorPrimary));
            mParams.setNavigationBarColor(ContextCompat.getColor(SettingsSupport.this, R.color.colorPrimary));

            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setShowTitle(true);
            // The dark-scheme colours are registered and then the dark scheme is forced. Together
            // these make the toolbar and navigation bar use colorPrimary whatever the system theme
            // is.
            builder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK, mParams.build());
            builder.setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK);
            builder.setStartAnimations(SettingsSupport.this, R.anim.activity_transition_open_in, R.anim.activity_transition_open_out);
            builder.setExitAnimations(SettingsSupport.this, R.anim.activity_transition_close_in, R.anim.activity_transition_close_out);
            builder.setShareState(CustomTabsIntent.SHARE_STATE_DEFAULT);
            try {
                CustomTabsIntent customTabsIntent = builder.build();
                // The page path is built from getLocale, e.g. the English FAQ when the device
                // language is French.
                customTabsIntent.launchUrl(SettingsSupport.this, Uri.parse(String.format("https://www.examplevendor.example/%s/faq", getLocale())));
            } catch (ActivityNotFoundException ex) {
                // Fall back to a plain browser intent when custom tabs are unavailable
                try {
                    // The same URL is tried again as a plain ACTION_VIEW intent.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://www.examplevendor.example/%s/faq", getLocale()))));
                } catch (ActivityNotFoundException exx) {
                    // Reached only when no app can open the URL at all. The tap is then silently
                    // dropped and the user gets no message.
                    return;
                }
            }
        }
    };

    private final View.OnClickListener click_facebook = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final CustomDialog dialog = new CustomDialog(SettingsSupport.this);
            dialog.setTitle(getString(R.string.settings_support_openFacebook));
            // The dialog message names the profile the user will be sent to before anything opens.
            dialog.setMessage(String.format(getString(R.string.settings_support_redirect), "facebook.com/examplevendor"));
            dialog.setNegativeButton(android.R.string.cancel, null);
            dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        // The ActivityNotFoundException is swallowed, so without a browser
                        // confirming the dialog has no effect.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplevendor")));
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
            });
            dialog.show();
        }
    };

    private final View.OnClickListener click_twitter = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final CustomDialog dialog = new CustomDialog(SettingsSupport.this);
            dialog.setTitle(getString(R.string.settings_support_openTwitter));
            dialog.setMessage(String.format(getString(R.string.settings_support_redirect), "twitter.com/examplevendor"));
            dialog.setNegativeButton(android.R.string.cancel, null);
            dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        // Same pattern as the Facebook row: the link opens only after
                        // confirmation, and a missing handler is ignored.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.twitter.com/examplevendor")));
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
            });
            dialog.show();
        }
    };

    private final View.OnClickListener click_share = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sharing is delegated entirely to Utility.shareApp with this activity as the context.
            Utility.shareApp(SettingsSupport.this);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home (up) item closes this screen. Other menu items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
