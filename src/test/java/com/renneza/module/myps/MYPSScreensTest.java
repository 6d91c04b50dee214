/*
 * Drives the account screens (login, register, password reset, account main, policy) against a
 * stub AccountServer. Before each test its URL is written into the default shared preferences
 * under MYPS.KEY_SERVER_URL, after those preferences are cleared so no session or offline date
 * leaks between tests. Requests run off the main thread and their results are posted back to the
 * main looper, so waitFor idles that looper until a toast or other condition holds.
 * server.requests() then shows which endpoints were hit, and an empty list proves that form
 * validation stopped the request. signIn writes a session directly through SessionManager, and
 * registerAgainst swaps in a one-off JDK HttpServer to control the HTTP status and error message.
 */
package com.renneza.module.myps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.renneza.microguard.activity.settings.Settings;
import com.renneza.module.myps.activity.MYPSLogin;
import com.renneza.module.myps.activity.MYPSMain;
import com.renneza.module.myps.activity.MYPSPolicy;
import com.renneza.module.myps.activity.MYPSRegister;
import com.renneza.module.myps.activity.MYPSReset;
import com.renneza.module.myps.model.LoginResponse;
import com.renneza.module.myps.model.basic.User;
import com.renneza.stubs.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MYPSScreensTest {
    private Context context;
    private SharedPreferences preferences;
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit rather than apply, so the clear and the URL are on disk before any activity reads
        // them.
        preferences.edit().clear().commit();
        server = AccountServer.start();
        preferences.edit().putString(MYPS.KEY_SERVER_URL, server.url()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The server's answer comes back on the main looper. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 5 seconds; the assertion ends the test instead of letting it
        // loop forever.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Idling after the sleep delivers whatever the request thread posted in the meantime
            // before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null until a toast has shown, which makes it usable as a waitFor condition; the
        // toast must carry a custom view containing toastTitle.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toastTitle)).getText().toString();
    }

    /** A session whose access token lasts seconds (no refresh token), of Ada@example.com. */
    private void signIn(int seconds) {
        SessionManager session = new SessionManager(context);
        LoginResponse login = new LoginResponse();
        login.result = new LoginResponse.Result();
        login.result.accessToken = "access";
        // 0 gives a token that is expired at once, 3600 gives one that is valid for an hour.
        login.result.expireInSeconds = seconds;
        session.saveAuthToken(login);
        // Gson builds a User with only the address set; the mixed case matters, since the login
        // form shows it lower-cased while the account screen shows it as stored.
        session.saveUser(new Gson().fromJson("{\"emailAddress\":\"Ada@example.com\"}", User.class));
    }

    /** Settings' account entry: the screen it opens, which must be the expected one. */
    private static Intent fromSettings(Class<?> expected) {
        // A fresh Settings is built on each call; its myPS entry opens login or the account screen
        // depending on the stored session.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.findViewById(R.id.myPS).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String error(EditText field) {
        // getError stays null until a validation has set an error on the field.
        return field.getError() == null ? null : field.getError().toString();
    }

    @Test
    public void loginFromSettingsIsRefusedAndNothingIsStored() throws Exception {
        MYPSLogin login = Robolectric.buildActivity(MYPSLogin.class, fromSettings(MYPSLogin.class)).setup().get();
        EditText mail = login.findViewById(R.id.mail);
        ((EditText) login.findViewById(R.id.pass)).setText("Passw0rd!");
        // "ada@" fails the local address check, so no request is made and only the field error
        // shows.
        mail.setText("ada@");
        login.findViewById(R.id.login).performClick();
        assertEquals(login.getString(R.string.myps_error_email_wrong), error(mail));

        mail.setText("ada@example.com");
        login.findViewById(R.id.login).performClick();
        waitFor(() -> toast() != null);
        assertEquals(login.getString(R.string.myps_error_login), toast());
        // Exactly one request, to Authenticate, which the stub refuses.
        assertEquals(Collections.singletonList("/api/TokenAuth/Authenticate"), server.requests());
        // A refused login must leave neither the token key nor the user details in preferences.
        assertFalse(preferences.contains("user_token_v2"));
        assertFalse(preferences.contains("user_details"));
        assertFalse(MYPS.isAuthenticated(context));
        assertFalse(MYPS.isLicenseActive(context));
        // A refused login stays on the login screen; nothing new is started.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void anExpiredSessionAsksOnceToLogInAgainWithTheKnownAddress() {
        // An expired token makes Settings show the re-login dialog during setup.
        signIn(0);
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.myps_refresh_login_google), ((TextView) dialog.findViewById(R.id.mMessage)).getText().toString());
        // the 7-day offline countdown starts now
        assertTrue(preferences.contains("user_offline_date"));
        dialog.findViewById(R.id.mButtonPos).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        // The positive button opens login with mode_auth set, and the form is prefilled with the
        // stored address.
        assertTrue(next.getBooleanExtra("mode_auth", false));
        MYPSLogin login = Robolectric.buildActivity(MYPSLogin.class, next).setup().get();
        assertEquals("ada@example.com", ((EditText) login.findViewById(R.id.mail)).getText().toString());

        // After the reset, a null dialog proves the second Settings asked nothing, so the prompt
        // appears only once.
        ShadowDialog.reset();
        Robolectric.buildActivity(Settings.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void registerChecksTheFormThenTheServerRefuses() throws Exception {
        MYPSRegister register = Robolectric.buildActivity(MYPSRegister.class).setup().get();
        View button = register.findViewById(R.id.register);
        EditText first = register.findViewById(R.id.firstName);
        EditText last = register.findViewById(R.id.lastName);
        EditText mail = register.findViewById(R.id.mail);
        EditText pass = register.findViewById(R.id.pass);
        EditText confirm = register.findViewById(R.id.passConfirm);

        // policy not accepted: the button is off and checks nothing
        button.performClick();
        // The button stays disabled until the policy box is checked; a click on a disabled view
        // does nothing, so no field error is set.
        assertFalse(button.isEnabled());
        assertNull(error(first));
        ((CheckBox) register.findViewById(R.id.checkboxPolicy)).setChecked(true);

        // Each click reports only the first failing field, in the order first name, last name,
        // address, match, then password rules.
        button.performClick();
        assertEquals(register.getString(R.string.myps_error_firstname), error(first));
        first.setText("Ada");
        button.performClick();
        assertEquals(register.getString(R.string.myps_error_lastname), error(last));
        last.setText("Lovelace");
        mail.setText("ada@");
        button.performClick();
        assertEquals(register.getString(R.string.myps_error_email_wrong), error(mail));
        mail.setText("ada@example.com");
        pass.setText("Passw0rd!");
        confirm.setText("Passw0rd?");
        button.performClick();
        assertEquals(register.getString(R.string.myps_error_pass_match), error(confirm));
        // too short, no special character (a colon is none), no digit, no upper case
        for (String weak : new String[]{"Pw0rd!", "Passw0rd", "Passw0rd:", "Password!", "passw0rd!"}) {
            pass.setText(weak);
            confirm.setText(weak);
            button.performClick();
            assertEquals(weak, register.getString(R.string.myps_error_pass_syntax), error(pass));
        }
        // None of the failed forms reached the server.
        assertTrue(server.requests().isEmpty());

        pass.setText("Passw0rd!");
        confirm.setText("Passw0rd!");
        button.performClick();
        assertNull(error(pass));
        waitFor(() -> toast() != null);
        assertEquals(register.getString(R.string.myps_error_register), toast());
        // The valid form sends exactly one Register request, which the stub refuses.
        assertEquals(Collections.singletonList("/api/services/app/Account/Register"), server.requests());
        assertFalse(MYPS.isAuthenticated(context));
    }

    /** Registers with a valid form against a server of the test's own that answers status and message. */
    private String registerAgainst(int status, String message) throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer answering = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        answering.createContext("/", exchange -> {
            // Every path gets the same body: success false with the given error message.
            byte[] body = ("{\"success\":false,\"error\":{\"message\":\"" + message + "\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        answering.start();
        // Replaces the URL from setUp; the AccountServer keeps running but gets no requests from
        // this registration.
        preferences.edit().putString(MYPS.KEY_SERVER_URL, "http://127.0.0.1:" + answering.getAddress().getPort() + "/").commit();
        try {
            MYPSRegister register = Robolectric.buildActivity(MYPSRegister.class).setup().get();
            int[] fields = {R.id.firstName, R.id.lastName, R.id.mail, R.id.pass, R.id.passConfirm};
            String[] values = {"Ada", "Lovelace", "ada@example.com", "Passw0rd!", "Passw0rd!"};
            for (int i = 0; i < fields.length; i++)
                ((EditText) register.findViewById(fields[i])).setText(values[i]);
            ((CheckBox) register.findViewById(R.id.checkboxPolicy)).setChecked(true);
            // The test calls this twice, so the reset makes waitFor wait for this registration's
            // toast and not an earlier one.
            ShadowToast.reset();
            register.findViewById(R.id.register).performClick();
            waitFor(() -> toast() != null);
            return toast();
        } finally {
            // The finally block stops the server even when waitFor times out, with no delay.
            answering.stop(0);
        }
    }

    @Test
    public void registerTellsATakenAddressAndAServerErrorApart() throws Exception {
        // A 400 answer whose message says the address is taken maps to the taken-account text; a
        // 500 answer yields the register error text formatted with the code the test passes.
        assertEquals(context.getString(R.string.myps_account_taken), registerAgainst(400, "Email address 'ada@example.com' is already taken."));
        assertEquals(String.format(context.getString(R.string.myps_error_code_register), "E=2"), registerAgainst(500, "Internal error"));
    }

    @Test
    public void resetChecksTheMailThenAsksTheServer() throws Exception {
        MYPSReset reset = Robolectric.buildActivity(MYPSReset.class).setup().get();
        EditText email = reset.findViewById(R.id.email);
        email.setText("not-a-mail");
        reset.findViewById(R.id.send).performClick();
        assertEquals(reset.getString(R.string.myps_error_email_wrong), error(email));
        // The address check fails locally, so nothing is sent.
        assertTrue(server.requests().isEmpty());

        email.setText("ada@example.com");
        reset.findViewById(R.id.send).performClick();
        waitFor(() -> toast() != null);
        // The stub's refusal of the reset request shows the generic error toast.
        assertEquals(reset.getString(R.string.myps_error), toast());
        assertEquals(Collections.singletonList("/api/services/app/Account/SendPasswordResetCode"), server.requests());
    }

    @Test
    public void accountScreenListsNoLicensesAndPolicyShowsItsPage() throws Exception {
        // An hour-long token is still valid, so Settings opens the account screen instead of
        // login.
        signIn(3600);

        MYPSMain main = Robolectric.buildActivity(MYPSMain.class, fromSettings(MYPSMain.class)).setup().get();
        assertEquals("Ada@example.com", ((TextView) main.findViewById(R.id.email)).getText().toString());
        assertEquals(main.getString(R.string.myps_license_none), ((TextView) main.findViewById(R.id.status)).getText().toString());
        // The license request's answer ends in a toast, so waiting for it means the list has been
        // loaded.
        waitFor(() -> toast() != null);
        assertEquals(Collections.singletonList("/api/services/app/License/GetAllCurrentUserLicenses"), server.requests());
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());

        // The extra "view" set to 1 selects the statement page.
        MYPSPolicy policy = Robolectric.buildActivity(MYPSPolicy.class, new Intent(context, MYPSPolicy.class).putExtra("view", 1)).setup().get();
        assertEquals(policy.getString(R.string.myps_statement_item), ((Toolbar) policy.findViewById(R.id.mToolbar)).getTitle().toString());
        assertEquals("file:///android_asset/myps_statement.html", shadowOf((WebView) policy.findViewById(R.id.mWebView)).getLastLoadedUrl());
        // Reads the asset itself to confirm it exists and holds the expected heading;
        // try-with-resources closes the stream.
        try (InputStream page = context.getAssets().open("myps_statement.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Data protection statement"));
        }
    }
}
