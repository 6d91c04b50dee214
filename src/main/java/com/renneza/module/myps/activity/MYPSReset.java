/*
 * Asks for an e-mail address, checks that it is not empty and is well formed, and sends a password
 * reset request through MYPS.askResetPassword while a progress dialog is shown. Success opens a
 * dialog telling the user to check their mail and leaves the screen open; failure shows a generic
 * error toast.
 */
package com.renneza.module.myps.activity;

import android.os.Bundle;
import android.util.Patterns;
import android.widget.EditText;

import com.renneza.module.myps.MYPS;
import com.renneza.module.myps.R;
import com.renneza.module.myps.listener.GeneralListener;
import com.renneza.microguard.utility.CustomDialog;
import com.renneza.module.myps.utils.CustomProgressDialog;
import com.renneza.module.myps.utils.Utility;

public class MYPSReset extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myps_activity_reset);
        applyInsetsWithInitialPadding(findViewById(android.R.id.content));

        Utility.ToolbarUtility.setup(MYPSReset.this, getString(R.string.myps_pass_recovery));

        final EditText email = findViewById(R.id.email);

        // Checks run in the same order as on the registration screen: empty first, then the
        // platform e-mail pattern, returning at the first failure and clearing the error once a
        // check passes.
        findViewById(R.id.send).setOnClickListener(view -> {
            String emailText = email.getText().toString().trim();
            if (emailText.isEmpty()) {
                email.setError(getString(R.string.myps_error_email));
                return;
            } else {
                email.setError(null);
            }

            if (!Patterns.EMAIL_ADDRESS.matcher(emailText).matches()) {
                email.setError(getString(R.string.myps_error_email_wrong));
                return;
            } else {
                email.setError(null);
            }

            CustomProgressDialog dialog = new CustomProgressDialog(MYPSReset.this);
            dialog.setMessage(getString(R.string.myps_pass_sending));
            dialog.show();

            new MYPS(MYPSReset.this).askResetPassword(emailText, new GeneralListener() {
                @Override
                public void onSuccess() {
                    // Any exception thrown while dismissing is swallowed, so the dialog below is
                    // still shown.
                    try {
                        dialog.dismiss();
                    } catch (Throwable ignored) {
                    }
                    // The OK button has no listener, so it only closes the dialog and the screen
                    // stays open with the send button available again.
                    new CustomDialog(MYPSReset.this)
                            .setTitle(getString(R.string.myps_pass_recovery_sent))
                            .setMessage(getString(R.string.myps_pass_recovery_check))
                            .setPositiveButton(getString(R.string.myps_ok), null)
                            .show();
                }

                @Override
                public void onFailure(Throwable exception) {
                    // Same guarded dismissal as on success, so the error toast still appears.
                    try {
                        dialog.dismiss();
                    } catch (Throwable ignored) {
                    }
                    Utility.ToastUtility.show(MYPSReset.this, getString(R.string.myps_error));
                }
            });
        });
    }
}
