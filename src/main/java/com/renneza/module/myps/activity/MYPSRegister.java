/*
 * Shows a registration form, checks the name, e-mail and password fields in a fixed order, and
 * sends them with the marketing opt-in to MYPS.register. The register button stays disabled and
 * dimmed until the policy checkbox is checked, and two eye icons switch each password field
 * between masked and plain text. Checks stop at the first failing field and mark it with an error;
 * only when all of them pass is a progress dialog shown and the request sent. A successful result
 * either logs in at once and finishes with RESULT_OK or asks the user to confirm their e-mail,
 * while failures are turned into toasts or a dialog by exception type. onPause masks any password
 * left visible.
 */
package com.renneza.module.myps.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.renneza.module.myps.MYPS;
import com.renneza.module.myps.R;
import com.renneza.module.myps.exceptions.ServerErrorException;
import com.renneza.module.myps.exceptions.ShopifyAccountException;
import com.renneza.module.myps.exceptions.TakenAccountException;
import com.renneza.module.myps.listener.LoginListener;
import com.renneza.module.myps.listener.RegistrationListener;
import com.renneza.module.myps.model.basic.User;
import com.renneza.microguard.utility.CustomDialog;
import com.renneza.module.myps.utils.CustomProgressDialog;
import com.renneza.module.myps.utils.Utility;

public class MYPSRegister extends BaseActivity {

    /**
     * Eye icon for the password field; its selected state records whether the password is shown as
     * plain text, and onPause reads it to mask the text again.
     */
    private ImageView passView;
    private ImageView passConfirmView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myps_activity_register);
        applyInsetsWithInitialPadding(findViewById(android.R.id.content));

        Utility.ToolbarUtility.setup(MYPSRegister.this, getString(R.string.myps_register));

        final EditText firstName = findViewById(R.id.firstName);
        // State saving is turned off for every form field, so the entered text, passwords
        // included, is not restored into a recreated activity and the form starts empty.
        firstName.setSaveEnabled(false);

        final EditText lastName = findViewById(R.id.lastName);
        lastName.setSaveEnabled(false);

        final EditText mail = findViewById(R.id.mail);
        mail.setSaveEnabled(false);

        final EditText pass = findViewById(R.id.pass);
        pass.setSaveEnabled(false);

        final EditText passConfirm = findViewById(R.id.passConfirm);
        passConfirm.setSaveEnabled(false);

        passView = findViewById(R.id.passView);
        passConfirmView = findViewById(R.id.passConfirmView);

        // Starts disabled at 60% opacity to match the unchecked policy box; the policy listener
        // below keeps the enabled state and alpha in step with that box.
        findViewById(R.id.register).setEnabled(false);
        findViewById(R.id.register).setAlpha(0.6F);

        // Tapping the marketing label forwards a click to its checkbox, so the label toggles the
        // opt-in the same way the box does.
        findViewById(R.id.myps_marketing).setOnClickListener(view -> findViewById(R.id.checkboxMarketing).performClick());

        final AppCompatCheckBox policyBox = findViewById(R.id.checkboxPolicy);
        // The policy checkbox is the only thing that enables the button, and unchecking it
        // disables and dims the button again.
        policyBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            findViewById(R.id.register).setEnabled(isChecked);
            findViewById(R.id.register).setAlpha(isChecked ? 1F : 0.6F);
        });
        findViewById(R.id.myps_policy).setOnClickListener(v -> policyBox.performClick());
        // Turns the two named items in the policy text into links that open MYPSPolicy, the first
        // with the "view" extra set to 0 and the second with 1, so that screen picks what to show
        // from the extra.
        Utility.createClickableText(MYPSRegister.this, findViewById(R.id.myps_policy), getString(R.string.myps_policy), new String[]{getString(R.string.myps_policy_item), getString(R.string.myps_statement_item)}, new ClickableSpan[]{new ClickableSpan() {
            @Override
            public void onClick(View view) {
                startActivity(true, new Intent(MYPSRegister.this, MYPSPolicy.class).putExtra("view", 0));
            }
        }, new ClickableSpan() {
            @Override
            public void onClick(View view) {
                startActivity(true, new Intent(MYPSRegister.this, MYPSPolicy.class).putExtra("view", 1));
            }
        }});

        // Each tap flips the selected state first, then sets the icon and the transformation from
        // the new state: selected removes the masking so the password shows, unselected masks it
        // again.
        passView.setOnClickListener(v -> {
            passView.setSelected(!passView.isSelected());
            passView.setImageResource(passView.isSelected() ? R.drawable.vector_visibility_on : R.drawable.vector_visibility_off);
            if (passView.isSelected()) {
                pass.setTransformationMethod(null);
            } else {
                pass.setTransformationMethod(new PasswordTransformationMethod());
            }
            // Puts the cursor back at the end of the text after the switch, so typing carries on
            // after the last character.
            pass.setSelection(pass.length());
        });

        // Same toggle for the confirmation field, kept separate so each field can be shown or
        // hidden on its own.
        passConfirmView.setOnClickListener(v -> {
            passConfirmView.setSelected(!passConfirmView.isSelected());
            passConfirmView.setImageResource(passConfirmView.isSelected() ? R.drawable.vector_visibility_on : R.drawable.vector_visibility_off);
            if (passConfirmView.isSelected()) {
                passConfirm.setTransformationMethod(null);
            } else {
                passConfirm.setTransformationMethod(new PasswordTransformationMethod());
            }
            passConfirm.setSelection(passConfirm.length());
        });

        findViewById(R.id.register).setOnClickListener(v -> {
            // Ignores the click unless the policy box has enabled the button.
            if (!findViewById(R.id.register).isEnabled()) return;

            // Fields are checked in screen order and the handler returns at the first failure, so
            // one tap sets at most one new error while each field that passes has its old error
            // cleared. Values are trimmed, so input made only of spaces counts as empty.
            String firstNameTxt = firstName.getText().toString().trim();
            if (firstNameTxt.isEmpty()) {
                firstName.setError(getString(R.string.myps_error_firstname));
                return;
            } else {
                firstName.setError(null);
            }

            String lastNameTxt = lastName.getText().toString().trim();
            if (lastNameTxt.isEmpty()) {
                lastName.setError(getString(R.string.myps_error_lastname));
                return;
            } else {
                lastName.setError(null);
            }

            String mailTxt = mail.getText().toString().trim();
            if (mailTxt.isEmpty()) {
                mail.setError(getString(R.string.myps_error_email));
                return;
            } else {
                mail.setError(null);
            }

            if (!Patterns.EMAIL_ADDRESS.matcher(mailTxt).matches()) {
                mail.setError(getString(R.string.myps_error_email_wrong));
                return;
            } else {
                mail.setError(null);
            }

            // The password is trimmed as well, so leading and trailing spaces are dropped both
            // from the checks and from what is sent. Each password field's spacer is shown while
            // that field has an error and hidden when the error is cleared.
            String passTxt = pass.getText().toString().trim();
            if (passTxt.isEmpty()) {
                findViewById(R.id.passViewSpacer).setVisibility(View.VISIBLE);
                pass.setError(getString(R.string.myps_error_pass));
                return;
            } else {
                findViewById(R.id.passViewSpacer).setVisibility(View.GONE);
                pass.setError(null);
            }

            String passConfirmTxt = passConfirm.getText().toString().trim();
            if (passConfirmTxt.isEmpty()) {
                findViewById(R.id.passConfirmViewSpacer).setVisibility(View.VISIBLE);
                passConfirm.setError(getString(R.string.myps_error_pass));
                return;
            } else {
                findViewById(R.id.passConfirmViewSpacer).setVisibility(View.GONE);
                passConfirm.setError(null);
            }

            // A mismatch marks both fields, since either one may hold the wrong text.
            if (!passTxt.equals(passConfirmTxt)) {
                findViewById(R.id.passViewSpacer).setVisibility(View.VISIBLE);
                findViewById(R.id.passConfirmViewSpacer).setVisibility(View.VISIBLE);
                pass.setError(getString(R.string.myps_error_pass_match));
                passConfirm.setError(getString(R.string.myps_error_pass_match));
                return;
            } else {
                findViewById(R.id.passViewSpacer).setVisibility(View.GONE);
                findViewById(R.id.passConfirmViewSpacer).setVisibility(View.GONE);
                pass.setError(null);
                passConfirm.setError(null);
            }

            // Runs only after both fields match, so passing it covers both. Rules: at least 8
            // characters, a digit, an upper-case letter, a lower-case letter, and one character
            // outside a-z, A-Z, 0-9, white space and ':'. "Passw0rd" and "Pass w0rd" fail (no
            // such character), "Passw0rd:" fails because a colon does not count, and "Passw0rd!"
            // passes.
            if (passTxt.length() >= 8 && passTxt.matches(".*\\d.*") && passTxt.matches(".*[A-Z].*")
                    && passTxt.matches(".*[a-z].*") && passTxt.matches(".*[^a-zA-Z0-9\\s:].*")) {
                findViewById(R.id.passViewSpacer).setVisibility(View.GONE);
                findViewById(R.id.passConfirmViewSpacer).setVisibility(View.GONE);
                pass.setError(null);
                passConfirm.setError(null);
            } else {
                findViewById(R.id.passViewSpacer).setVisibility(View.VISIBLE);
                findViewById(R.id.passConfirmViewSpacer).setVisibility(View.VISIBLE);
                pass.setError(getString(R.string.myps_error_pass_syntax));
                passConfirm.setError(getString(R.string.myps_error_pass_syntax));
                return;
            }

            // The progress dialog is created only after every check passes, and each callback path
            // below dismisses it before showing a message or finishing.
            final CustomProgressDialog dialog = new CustomProgressDialog(MYPSRegister.this);
            dialog.setMessage(getString(R.string.myps_registering));
            dialog.show();

            // The marketing box is read at submit time, so its checked state at that moment is
            // what gets sent.
            final AppCompatCheckBox marketingBox = findViewById(R.id.checkboxMarketing);
            // This same MYPS instance is reused for the follow-up login.
            MYPS myps = new MYPS(MYPSRegister.this);
            myps.register(firstNameTxt, lastNameTxt, mailTxt, passTxt, marketingBox.isChecked(), new RegistrationListener() {
                @Override
                public void onSuccess(boolean canLogin) {
                    // When canLogin is true the user is logged in straight away with the e-mail
                    // and password just registered, and the progress dialog stays up with a new
                    // message.
                    if (canLogin) {
                        dialog.setMessage(getString(R.string.myps_logging_in));
                        myps.login(mailTxt, passTxt, null, new LoginListener() {
                            @Override
                            public void onAskCode(int type) {
                                // not used
                            }

                            @Override
                            public void onSuccess(User user) {
                                dialog.dismiss();

                                // RESULT_OK is set only here, after both registration and login
                                // succeed; the other paths finish without setting a result, so the
                                // caller can tell a completed sign-in from every other outcome.
                                setResult(RESULT_OK);
                                finish(false);
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                dialog.dismiss();
                                // The screen closes even when this login fails, because the
                                // registration itself has already succeeded.
                                Utility.ToastUtility.show(MYPSRegister.this, getString(R.string.myps_error_login));
                                finish(false);
                            }
                        });
                    } else {
                        // Confirm Mail
                        dialog.dismiss();
                        // When canLogin is false the user must confirm the e-mail first; the
                        // dialog cannot be cancelled, so its button, which closes the screen, is
                        // the only way out.
                        new CustomDialog(MYPSRegister.this)
                                .setTitle(getString(R.string.myps_register_confirm_title))
                                .setMessage(getString(R.string.myps_register_confirm_message))
                                .setPositiveButton(getString(R.string.myps_got_it), (dialog, which) -> {
                                    // This lambda's dialog parameter hides the progress dialog of
                                    // the same name, so this call closes the confirmation dialog.
                                    dialog.dismiss();
                                    finish(false);
                                })
                                .setCancelable(false)
                                .show();
                    }
                }

                @Override
                public void onFailure(Throwable exception) {
                    dialog.dismiss();
                    // Exception types are checked in order, and anything that matches none of them
                    // falls through to the generic registration error toast.
                    if (exception instanceof TakenAccountException) {
                        Utility.ToastUtility.show(MYPSRegister.this, getString(R.string.myps_account_taken));
                    } else if (exception instanceof ServerErrorException) {
                        // The fixed code text is placed into the register error format string
                        // before it is shown.
                        Utility.ToastUtility.show(MYPSRegister.this, String.format(getString(R.string.myps_error_code_register), "E=2"));
                    } else if (exception instanceof ShopifyAccountException) {
                        // For an account that is already known, offers to open the external
                        // registration page; the negative button only closes the dialog.
                        new CustomDialog(MYPSRegister.this)
                                .setTitle(getString(R.string.myps_account_known))
                                .setMessage(getString(R.string.myps_account_known_desc))
                                .setPositiveButton(R.string.myps_open, (dialog, which) -> {
                                    // The tab toolbar and navigation bar take the app's primary
                                    // color; these params are attached to the dark scheme and the
                                    // dark scheme is then forced, so these colors are the ones
                                    // used.
                                    CustomTabColorSchemeParams.Builder customTabColorBuilder = new CustomTabColorSchemeParams.Builder();
                                    customTabColorBuilder.setToolbarColor(ContextCompat.getColor(MYPSRegister.this, R.color.colorPrimary));
                                    customTabColorBuilder.setNavigationBarColor(ContextCompat.getColor(MYPSRegister.this, R.color.colorPrimary));

                                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                                    builder.setShowTitle(true);
                                    builder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK, customTabColorBuilder.build());
                                    builder.setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK);
                                    builder.setStartAnimations(MYPSRegister.this, R.anim.activity_transition_open_in, R.anim.activity_transition_open_out);
                                    builder.setExitAnimations(MYPSRegister.this, R.anim.activity_transition_close_in, R.anim.activity_transition_close_out);
                                    builder.setShareState(CustomTabsIntent.SHARE_STATE_DEFAULT);
                                    CustomTabsIntent customTabsIntent = builder.build();

                                    // Falls back to a plain ACTION_VIEW intent when the custom tab
                                    // cannot be launched, and to an error toast when no activity
                                    // can open the link at all.
                                    try {
                                        customTabsIntent.launchUrl(MYPSRegister.this, Uri.parse("https://accounts.example/account/register"));
                                    } catch (ActivityNotFoundException ex) {
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.example/account/register")));
                                        } catch (ActivityNotFoundException e) {
                                            Utility.ToastUtility.show(MYPSRegister.this, getString(R.string.myps_error));
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.myps_cancel, null)
                                .show();
                    } else {
                        Utility.ToastUtility.show(MYPSRegister.this, getString(R.string.myps_error_register));
                    }
                }
            });
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Replays the icon click for each visible password so the same listener masks the text,
        // resets the icon and moves the cursor, leaving no password shown after the screen is
        // left.
        if (passView.isSelected()) passView.performClick();
        if (passConfirmView.isSelected()) passConfirmView.performClick();
    }
}
