/*
 * Runs a login in three steps: a local check of mail and password, an asynchronous MYPS login that
 * may stop for a two-factor code, and a license request that ends in done whether it succeeds or
 * fails. One progress dialog field is shown before each server step and dismissed by the callback
 * that ends it, so showProgress must come before login and before loggedIn. The register launcher
 * joins the same path at loggedIn when the registration screen returns RESULT_OK.
 */
package com.renneza.module.myps.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.renneza.microguard.utility.CustomDialog;
import com.renneza.module.myps.MYPS;
import com.renneza.module.myps.R;
import com.renneza.module.myps.listener.GeneralListener;
import com.renneza.module.myps.listener.LoginListener;
import com.renneza.module.myps.model.basic.User;
import com.renneza.module.myps.utils.CustomProgressDialog;
import com.renneza.module.myps.utils.Utility;

/**
 * Login screen, reached from Settings. It checks the form locally, logs in, asks the server for
 * the free or Play license of this device and goes on to MYPSMain. With the extra "mode_auth" (a
 * login that expired) the stored mail address is filled in and the screen only closes when done.
 * MYPSRegister and MYPSReset are reached from here; a registration that logged in counts as a
 * login.
 */
public class MYPSLogin extends BaseActivity {

    /**
     * Created once in onCreate; its asynchronous listeners run on the main thread, so they can
     * touch views directly.
     */
    private MYPS myps;
    /**
     * showProgress replaces this each time and every dismiss acts on the newest dialog, so each
     * server step must show its dialog before the step's callbacks can run.
     */
    private CustomProgressDialog dialog;

    /**
     * A field initializer because an activity result launcher must be registered before the
     * activity starts. Any result other than RESULT_OK leaves the form as it was.
     */
    private final ActivityResultLauncher<Intent> register = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == RESULT_OK) {
            showProgress();
            loggedIn();
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myps_activity_login);
        applyInsetsWithInitialPadding(findViewById(android.R.id.content));

        Utility.ToolbarUtility.setup(MYPSLogin.this, getString(R.string.myps_login));

        myps = new MYPS(this);
        final EditText mail = findViewById(R.id.mail);
        final EditText pass = findViewById(R.id.pass);
        // Only prefills the mail field from the stored offline user; done reads the same extra
        // again to decide where to go.
        if (getIntent().getBooleanExtra("mode_auth", false))
            mail.setText(myps.getSessionManager().getOfflineUserEmail());

        findViewById(R.id.register).setOnClickListener(v -> {
            register.launch(new Intent(this, MYPSRegister.class));
            startActivityAnim();
        });
        findViewById(R.id.reset).setOnClickListener(v -> startActivity(true, new Intent(this, MYPSReset.class)));

        findViewById(R.id.login).setOnClickListener(v -> {
            // The checks run in order and stop at the first error: empty mail, malformed mail,
            // then empty password. For example, "a@b" fails the pattern because the domain has no
            // dot, so no password error is shown yet.
            String mailTxt = mail.getText().toString().trim();
            if (mailTxt.isEmpty()) {
                mail.setError(getString(R.string.myps_error_email));
                return;
            }
            if (!Patterns.EMAIL_ADDRESS.matcher(mailTxt).matches()) {
                mail.setError(getString(R.string.myps_error_email_wrong));
                return;
            }
            mail.setError(null);
            // The password is trimmed too, so leading or trailing spaces are never sent.
            String passTxt = pass.getText().toString().trim();
            if (passTxt.isEmpty()) {
                pass.setError(getString(R.string.myps_error_pass));
                return;
            }
            pass.setError(null);

            Utility.hideSoftKeyboard(this);
            showProgress();
            // A null code marks a first attempt. A server that wants two-factor verification
            // answers through onAskCode instead of onSuccess.
            login(mailTxt, passTxt, null);
        });
    }

    private void showProgress() {
        dialog = new CustomProgressDialog(this);
        dialog.setMessage(getString(R.string.myps_logging_in));
        dialog.show();
    }

    private void login(String mail, String pass, String code) {
        myps.login(mail, pass, code, new LoginListener() {
            @Override
            public void onAskCode(int type) {
                // MYPS has already asked the server to send the code; closing the progress dialog
                // lets the user type it.
                dialog.dismiss();
                EditText codeText = new EditText(MYPSLogin.this);
                codeText.setInputType(InputType.TYPE_CLASS_NUMBER);
                new CustomDialog(MYPSLogin.this)
                        .setTitle(getString(R.string.myps_code))
                        .setMessage(getString(R.string.myps_code_message))
                        .addView(codeText)
                        .setPositiveButton(getString(R.string.myps_login), (d, which) -> {
                            showProgress();
                            // Retries with the same mail and password plus the typed code, going
                            // through the same listener again.
                            login(mail, pass, codeText.getText().toString().trim());
                        })
                        .setNegativeButton(getString(R.string.myps_cancel), null)
                        .show();
            }

            @Override
            public void onSuccess(User user) {
                // The progress dialog stays up through the license request and is dismissed in
                // done.
                loggedIn();
            }

            @Override
            public void onFailure(Throwable e) {
                dialog.dismiss();
                Utility.ToastUtility.show(MYPSLogin.this, getString(R.string.myps_error_login));
            }
        });
    }

    /**
     * Whatever the license request answers, the login stands; MYPSMain shows the result.
     */
    private void loggedIn() {
        // false makes the request asynchronous, with the listener called back on the main thread.
        myps.activateFreeOrGPlayLicense(false, new GeneralListener() {
            @Override
            public void onSuccess() {
                done();
            }

            @Override
            public void onFailure(Throwable e) {
                done();
            }
        });
    }

    private void done() {
        dialog.dismiss();
        // Without mode_auth the account screen opens next; with it this screen only closes and
        // returns to the screen that started it.
        if (!getIntent().getBooleanExtra("mode_auth", false))
            startActivity(true, new Intent(this, MYPSMain.class));
        finish(false);
    }
}
