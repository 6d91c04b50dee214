package com.renneza.module.myps;

import android.content.Context;
import android.content.DialogInterface;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.renneza.module.myps.exceptions.ServerErrorException;
import com.renneza.module.myps.exceptions.ShopifyAccountException;
import com.renneza.module.myps.exceptions.TakenAccountException;
import com.renneza.module.myps.listener.GeneralListener;
import com.renneza.module.myps.listener.LicensesListener;
import com.renneza.module.myps.listener.LoginListener;
import com.renneza.module.myps.listener.RegistrationListener;
import com.renneza.module.myps.model.ActivateRequest;
import com.renneza.module.myps.model.ActivateResponse;
import com.renneza.module.myps.model.FreeActivateRequest;
import com.renneza.module.myps.model.GPlayActivateRequest;
import com.renneza.module.myps.model.GeneralResponse;
import com.renneza.module.myps.model.LoginRefreshRequest;
import com.renneza.module.myps.model.LoginRequest;
import com.renneza.module.myps.model.RegisterRequest;
import com.renneza.module.myps.model.Send2FACodeRequest;
import com.renneza.module.myps.model.basic.CheckActivation;
import com.renneza.module.myps.model.basic.GPlayPurchase;
import com.renneza.module.myps.utils.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Client of the account and license server (MY.RENNEZA). The static members answer from the
 * session stored by SessionManager; the instance members call the server through ApiService.
 * Listeners are called on the main thread; with sync set (background work) the call is made in
 * place and the listener is called on the calling thread.
 */
public class MYPS {
    /**
     * Setting (default SharedPreferences) with the server's base URL.
     */
    public static final String KEY_SERVER_URL = "myps_server_url";
    static final String DEFAULT_SERVER_URL = "https://accounts.example/";

    private final Context context;
    private final SessionManager sessionManager;
    private final ApiService api;

    public MYPS(Context context) {
        this.context = context;
        sessionManager = new SessionManager(context);
        api = new Retrofit.Builder()
                .baseUrl(PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_SERVER_URL, DEFAULT_SERVER_URL))
                .callbackExecutor(ContextCompat.getMainExecutor(context))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
    }

    public static void init(Context context) {
        MYPSWorker.schedule(context);
    }

    /**
     * A valid access token, or a valid refresh token to get one, is stored.
     */
    public static boolean isAuthenticated(Context context) {
        return SessionManager.isAuthenticated(context, true);
    }

    public static boolean wasLoggedIn(Context context, boolean force, DialogInterface.OnClickListener login, DialogInterface.OnClickListener later) {
        return SessionManager.wasLoggedIn(context, force, login, later);
    }

    /**
     * Keeps the best Play purchase (null: none) for the next activateFreeOrGPlayLicense.
     */
    public static void storeGPlayLicense(Context context, GPlayPurchase purchase) {
        new SessionManager(context).saveGPlayPurchase(purchase);
    }

    /**
     * True only for a stored activation that the server gave, lifetime or not expired yet.
     */
    public static boolean isLicenseActive(Context context) {
        SessionManager sessionManager = new SessionManager(context);
        if (!sessionManager.hasActivation())
            return false;
        try {
            CheckActivation activation = sessionManager.getActivation();
            return activation.isLifetime() || activation.getRemainingDays() >= 0;
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Asks the server for the stored activation and keeps or removes it as answered. At most one
     * request an hour: a limited call succeeds with the stored state.
     */
    public static void isActivated(Context context, boolean sync, GeneralListener listener) {
        MYPS myps = new MYPS(context);
        CheckActivation activation;
        try {
            activation = myps.sessionManager.getActivation();
        } catch (NullPointerException e) {
            fail(listener, e);
            return;
        }
        ArrayList<Long> requests = myps.sessionManager.getLastIsActivatedRequest();
        if (isLimited(requests, 1, TimeUnit.HOURS.toMillis(1))) {
            succeed(listener);
            return;
        }
        myps.sessionManager.addLastTimeIsActivatedRequest(requests);
        myps.send(myps.api.getActivation(myps.authorization(), activation.getId()), sync, e -> fail(listener, e), body -> {
            myps.saveActivation(body.result);
            succeed(listener);
        });
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    boolean isAuthenticated(boolean tryRefresh) {
        return sessionManager.isAuthenticated(tryRefresh);
    }

    public void register(String firstName, String lastName, String email, String password, boolean marketing, RegistrationListener listener) {
        send(api.register(new RegisterRequest(firstName, lastName, email, password, marketing)), false, listener::onFailure,
                body -> listener.onSuccess(body.result != null && body.result.canLogin));
    }

    /**
     * Without a code, a server that asks for two-factor verification gets a code sent and the
     * listener's onAskCode; login is then called again with the code. On success the tokens and
     * the user are stored.
     */
    public void login(String email, String password, String twoFactorCode, LoginListener listener) {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", Utility.getUserAgent(context));
        send(api.login(headers, new LoginRequest(email, password, twoFactorCode)), false, listener::onFailure, body -> {
            if (body.result.requiresTwoFactorVerification) {
                String provider = body.result.twoFactorAuthProviders == null || body.result.twoFactorAuthProviders.isEmpty() ? "Email" : body.result.twoFactorAuthProviders.get(0);
                send(api.send2FACodeRequest(new Send2FACodeRequest(body.result.userId, provider)), false, listener::onFailure,
                        sent -> listener.onAskCode("Phone".equals(provider) ? 1 : 0));
                return;
            }
            sessionManager.saveAuthToken(body);
            send(api.getUserDetails(authorization()), false, e -> {
                sessionManager.logout();
                listener.onFailure(e);
            }, details -> {
                sessionManager.saveUser(details.result.user);
                listener.onSuccess(details.result.user);
            });
        });
    }

    public void loginRefresh(boolean sync, GeneralListener listener) {
        send(api.loginRefresh(new LoginRefreshRequest(sessionManager.fetchRefreshToken())), sync, e -> fail(listener, e), body -> {
            sessionManager.saveAuthToken(body);
            succeed(listener);
        });
    }

    /**
     * Tells the server, then forgets the session here whatever it answers.
     */
    public void logout() {
        send(api.logout(authorization()), false, e -> {
        }, body -> {
        });
        sessionManager.logout();
    }

    public void askResetPassword(String email, GeneralListener listener) {
        send(api.askResetPassword(email), false, e -> fail(listener, e), body -> succeed(listener));
    }

    public void getLicenses(LicensesListener listener) {
        send(api.getUserLicenses(authorization()), false, listener::onFailure,
                body -> listener.onSuccess(body.result == null || body.result.items == null ? new ArrayList<>() : body.result.items));
    }

    /**
     * Activates one of the user's license keys on this device; assign first makes the key the
     * user's.
     */
    public void activateLicense(String shortKey, boolean assign, GeneralListener listener) {
        if (assign) {
            send(api.assignLicense(authorization(), shortKey), false, e -> fail(listener, e), body -> activateLicense(shortKey, false, listener));
            return;
        }
        send(api.activateLicense(authorization(), new ActivateRequest(context, shortKey)), false, e -> fail(listener, e), body -> {
            saveActivation(body.result);
            succeed(listener);
        });
    }

    /**
     * Asks for a license from the stored Play purchase, or else for the free license. Play
     * requests are limited to two in 24 hours.
     */
    public void activateFreeOrGPlayLicense(boolean sync, GeneralListener listener) {
        GPlayPurchase purchase = sessionManager.getGPlayPurchase();
        Call<ActivateResponse> call;
        if (purchase != null) {
            ArrayList<Long> requests = sessionManager.getLastAssignGPlayRequest();
            if (isLimited(requests, 2, TimeUnit.HOURS.toMillis(24))) {
                fail(listener, new Exception("Too many requests"));
                return;
            }
            sessionManager.addLastAssignGPlayRequest(requests);
            call = api.activateGPlayLicense(authorization(), new GPlayActivateRequest(context, purchase));
        } else {
            call = api.activateFreeLicense(authorization(), new FreeActivateRequest(context));
        }
        send(call, sync, e -> fail(listener, e), body -> {
            saveActivation(body.result);
            succeed(listener);
        });
    }

    private void saveActivation(CheckActivation activation) {
        if (activation == null)
            sessionManager.removeActivation();
        else
            sessionManager.saveActivation(activation);
    }

    private String authorization() {
        return "Bearer " + sessionManager.fetchAuthToken(true);
    }

    /**
     * True when max of the five newest requests (newest first) lie within window; otherwise now
     * is put in front of the list, which keeps ten. The caller stores the list.
     */
    private static boolean isLimited(ArrayList<Long> requests, int max, long window) {
        int amount = 0;
        for (int i = 0; i < Math.min(requests.size(), 5); i++)
            if (System.currentTimeMillis() - requests.get(i) <= window && ++amount >= max)
                return true;
        requests.add(0, System.currentTimeMillis());
        if (requests.size() > 10)
            requests.remove(requests.size() - 1);
        return false;
    }

    private static void succeed(GeneralListener listener) {
        if (listener != null)
            listener.onSuccess();
    }

    private static void fail(GeneralListener listener, Throwable e) {
        if (listener != null)
            listener.onFailure(e);
    }

    /**
     * success gets only a successful envelope; a refusal, a transport error or an unreadable
     * answer goes to failure.
     */
    private <T extends GeneralResponse> void send(Call<T> call, boolean sync, Consumer<Throwable> failure, Consumer<T> success) {
        Callback<T> callback = new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                T body = response.body();
                if (!response.isSuccessful() || body == null || !body.success) {
                    failure.accept(error(response));
                    return;
                }
                try {
                    success.accept(body);
                } catch (NullPointerException e) {
                    failure.accept(e);
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                failure.accept(t);
            }
        };
        if (!sync) {
            call.enqueue(callback);
            return;
        }
        Response<T> response;
        try {
            response = call.execute();
        } catch (IOException | RuntimeException e) {
            callback.onFailure(call, e);
            return;
        }
        callback.onResponse(call, response);
    }

    /**
     * The server's error message as an exception: 5xx is a ServerErrorException, a taken mail
     * address a TakenAccountException, a web-shop account a ShopifyAccountException. A refused
     * token (or refresh token) is marked expired, so the user is asked to log in again.
     */
    private Throwable error(Response<? extends GeneralResponse> response) {
        GeneralResponse envelope = response.body();
        try {
            if (envelope == null)
                envelope = new Gson().fromJson(response.errorBody().charStream(), GeneralResponse.class);
        } catch (Throwable ignored) {
        }
        String message = "HTTP " + response.code();
        boolean unauthorized = response.code() == 401;
        if (envelope != null) {
            unauthorized |= envelope.unAuthorizedRequest;
            if (envelope.error != null && envelope.error.message != null)
                message = envelope.error.message;
        }

        Request request = response.raw().request();
        if (unauthorized && (request.header("Authorization") != null || request.url().encodedPath().endsWith("/RefreshToken")))
            sessionManager.invalidateAuthToken();

        if (response.code() >= 500)
            return new ServerErrorException(message);
        if (message.toLowerCase().contains("already taken"))
            return new TakenAccountException(message);
        if (message.toLowerCase().contains("shopify"))
            return new ShopifyAccountException(message);
        return new Exception(message);
    }
}
