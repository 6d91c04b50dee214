/*
 * Support screen that binds five rows to click listeners held in final fields: restart the app,
 * open a localised FAQ page in a Custom Tab, open one of two social-network pages after a
 * confirmation dialog, and share a store link through the system chooser. onCreate only inflates
 * the layout, sets the toolbar and restart title, and attaches each listener, so all behaviour
 * lives in the listeners. Each web link launch catches ActivityNotFoundException and does nothing
 * when no app can open it. The toolbar home button closes the screen.
 */
package com.renneza.guardproject.activity.settings;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.renneza.microguard.BaseActivity;
import com.renneza.guardproject.R;
import com.renneza.microguard.activity.StartActivity;
import com.renneza.microguard.utility.CustomDialog;
import com.renneza.microguard.utility.Utility;

import java.util.Arrays;
import java.util.List;

public class SettingsSupport extends BaseActivity {

    /**
     * Asks for confirmation before restarting; cancelling only dismisses the dialog.
     */
    private final View.OnClickListener click_stop = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new CustomDialog(SettingsSupport.this)
                    .setTitle(String.format(getString(R.string.close_restart), getString(R.string.app_name)))
                    .setMessage(getString(R.string.restart_desc))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.restart, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The order matters: StartActivity is requested in a new task first,
                            // finishAffinity then closes this task's activities, and only then
                            // does exit(0) end the process, so the launch request has already been
                            // handed to the system when the process dies.
                            Intent intent = new Intent(SettingsSupport.this, StartActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finishAffinity();
                            Runtime.getRuntime().exit(0);
                        }
                    }).show();
        }
    };

    /**
     * Opens the FAQ page for the language chosen by getLocale in a Custom Tab styled to match the
     * app.
     */
    private final View.OnClickListener click_mail = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toolbar and navigation bar both use colorPrimary; these params are registered for
            // the dark scheme and the dark scheme is then forced, so the tab uses these colours
            // whatever the system theme.
            CustomTabColorSchemeParams.Builder secBuilder = new CustomTabColorSchemeParams.Builder();
            secBuilder.setToolbarColor(ContextCompat.getColor(SettingsSupport.this, R.color.colorPrimary));
            secBuilder.setNavigationBarColor(ContextCompat.getColor(SettingsSupport.this, R.color.colorPrimary));

            CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
            intentBuilder.setShowTitle(true);
            intentBuilder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK, secBuilder.build());
            intentBuilder.setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK);
            intentBuilder.setStartAnimations(SettingsSupport.this, R.anim.activity_transition_open_in, R.anim.activity_transition_open_out);
            intentBuilder.setExitAnimations(SettingsSupport.this, R.anim.activity_transition_close_in, R.anim.activity_transition_close_out);
            intentBuilder.setShareState(CustomTabsIntent.SHARE_STATE_DEFAULT);
            try {
                // The path carries the language code from getLocale, so a German device gets the
                // German page and any unsupported language gets the English one.
                intentBuilder.build().launchUrl(SettingsSupport.this, Uri.parse(String.format("https://www.vendor.example/%s/faq", getLocale())));
            } catch (ActivityNotFoundException ignored) {
                // Fall back to a plain browser when Custom Tabs are not available
                try {
                    // If no app handles the plain view intent either, the exception is swallowed
                    // and the tap has no effect.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://www.vendor.example/%s/faq", getLocale()))));
                } catch (ActivityNotFoundException ignored2) {
                }
            }
        }

        private String getLocale() {
            // Only codes in the list pass through; for example "de" is kept, while "fr" or any
            // other value falls back to "en".
            String locale = language.getLanguage();
            List<String> availability = Arrays.asList("en", "de");
            if (availability.contains(locale)) {
                return locale;
            } else return "en";
        }
    };

    /**
     * Shows the destination in the dialog message before leaving the app; the browser opens only
     * on the positive button.
     */
    private final View.OnClickListener click_facebook = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new CustomDialog(SettingsSupport.this)
                    .setTitle(getString(R.string.settings_support_openFacebook))
                    .setMessage(String.format(getString(R.string.settings_support_redirect), "facebook.com/examplevendor"))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplevendor")));
                            } catch (ActivityNotFoundException ignored) {
                            }
                        }
                    }).show();
        }
    };
    /**
     * Same confirm-then-open flow as click_facebook, pointing at a different profile.
     */
    private final View.OnClickListener click_twitter = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new CustomDialog(SettingsSupport.this)
                    .setTitle(getString(R.string.settings_support_openTwitter))
                    .setMessage(String.format(getString(R.string.settings_support_redirect), "twitter.com/examplevendor"))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.twitter.com/examplevendor")));
                            } catch (ActivityNotFoundException ignored) {
                            }
                        }
                    }).show();
        }
    };

    /**
     * Builds the store listing link from the running package name, so it follows the installed app
     * id, and appends it to the share text after a blank line.
     */
    private final View.OnClickListener click_share = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String link = "https://play.google.com/store/apps/details?id=" + getPackageName();
            String textToSend = getString(R.string.settings_support_share_body) + "\n\n" + link;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, textToSend);
            // Wrapping in createChooser shows the app picker each time instead of reusing a
            // remembered default.
            startActivity(Intent.createChooser(intent, getString(R.string.settings_support_share_via)));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_support);
        Utility.ToolbarUtility.setup(this, getString(R.string.settings_header_support_new));
        ((TextView) findViewById(R.id.restartTitle)).setText(String.format(getString(R.string.close_restart), getString(R.string.app_name)));

        View stop = findViewById(R.id.stop);
        stop.setOnClickListener(click_stop);

        View mail = findViewById(R.id.mail);
        mail.setOnClickListener(click_mail);

        View facebook = findViewById(R.id.facebook);
        facebook.setOnClickListener(click_facebook);

        View twitter = findViewById(R.id.twitter);
        twitter.setOnClickListener(click_twitter);

        View share = findViewById(R.id.share);
        share.setOnClickListener(click_share);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow closes this screen instead of navigating to a parent activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
