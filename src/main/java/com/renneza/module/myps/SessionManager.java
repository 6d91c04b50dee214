/*
 * Persists the signed-in session in the default SharedPreferences: the login response as Gson JSON
 * with its access and refresh tokens, the user, the activation, a Play purchase, a device token
 * and three lists of request timestamps. Token reads go back through Gson and also consult a
 * separate expired flag, which invalidateAuthToken sets and saveAuthToken or logout clear. When a
 * session can no longer be used, wasLoggedIn stamps an offline date and asks for a new sign-in,
 * and checkLogout wipes the session once seven days have passed from that stamp. Instances hold no
 * state of their own, so all of them share what is stored.
 */
package com.renneza.module.myps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.renneza.module.myps.model.LoginResponse;
import com.renneza.module.myps.model.basic.CheckActivation;
import com.renneza.module.myps.model.basic.GPlayPurchase;
import com.renneza.module.myps.model.basic.User;
import com.renneza.microguard.utility.CustomDialog;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Manages user sessions and associated data for an Android application.
 */
public class SessionManager {
    // SharedPreferences keys
    private static final String USER_TOKEN_V2 = "user_token_v2";
    private static final String USER_DETAILS = "user_details";
    private static final String USER_ACTIVATION = "user_activation";
    private static final String GPLAY_PURCHASE = "gplay_purchase";
    private static final String DEVICE_TOKEN = "device_token";
    private static final String USER_OFFLINE_EMAIL = "user_email";
    private static final String USER_OFFLINE_DATE = "user_offline_date";
    /**
     * When true, the validating token reads and the refresh-token read return empty strings,
     * whatever the token's own expiry says.
     */
    private static final String TOKEN_EXPIRED_ONLINE = "my_token_expired_online";
    /**
     * Each request-history key holds a list of longs joined with a multi-character separator,
     * written by an add method and read back by the matching get method.
     */
    private static final String LAST_TIME_ISACTIVATED_REQUEST = "last_time_is_activated_request";
    private static final String LAST_TIME_WORKER_REQUEST = "last_time_worker_request";
    private static final String LAST_TIME_ASSIGN_GPLAY_REQUEST = "last_time_assign_gplay_request";

    public static boolean isAuthenticated(Context context, boolean tryRefresh) {
        return new SessionManager(context).isAuthenticated(tryRefresh);
    }

    /**
     * Returns true only when it shows the re-login dialog. Nothing happens while a valid access or
     * refresh token exists. Otherwise the dialog needs a stored token, even an expired one, or
     * force. Without force it appears only on the first such call, while the offline date is
     * unset. With a stored expired token and no refresh token, the first call stamps the date and
     * shows the dialog, and later calls return false until saveAuthToken or logout clears the
     * date.
     */
    public static boolean wasLoggedIn(Context context, boolean force, DialogInterface.OnClickListener login, DialogInterface.OnClickListener later) {
        if (!isAuthenticated(context, true))
            if (isAuthenticated(context, false) || force) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                String offlineDate = preferences.getString(USER_OFFLINE_DATE, "");

                // Written only once, so checkLogout counts its seven days from the first time the
                // session was found unusable.
                if (offlineDate.isEmpty())
                    preferences.edit().putString(USER_OFFLINE_DATE, String.valueOf(System.currentTimeMillis())).apply();

                // offlineDate still holds the value read before the write above, so empty here
                // means this call made the stamp.
                if (offlineDate.isEmpty() || force)
                    try {
                        new CustomDialog(context)
                                .setTitle("MY.RENNEZA")
                                .setMessage(context.getString(R.string.myps_refresh_login_google))
                                .setPositiveButton(context.getString(R.string.myps_login), (dialog, which) -> {
                                    dialog.dismiss();
                                    if (login != null)
                                        login.onClick(dialog, which);
                                })
                                .setNegativeButton(context.getString(R.string.myps_later), (dialog, which) -> {
                                    dialog.dismiss();
                                    if (later != null)
                                        later.onClick(dialog, which);
                                })
                                .setCancelable(false)
                                .show();
                        // If building or showing the dialog throws, the error is swallowed and the
                        // method returns false.
                        return true;
                    } catch (Throwable ignored) {
                    }
            }
        return false;
    }

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public SessionManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Replaces the whole stored list. An empty list is stored as an empty string, which the getter
     * reads back as an empty list.
     */
    public void addLastAssignGPlayRequest(ArrayList<Long> requests) {
        preferences.edit().putString(LAST_TIME_ASSIGN_GPLAY_REQUEST, TextUtils.join("‚‗‚", requests)).apply();
    }

    public void addLastTimeIsActivatedRequest(ArrayList<Long> requests) {
        preferences.edit().putString(LAST_TIME_ISACTIVATED_REQUEST, TextUtils.join("‚‗‚", requests)).apply();
    }

    public void addLastTimeWorkerRequest(ArrayList<Long> requests) {
        preferences.edit().putString(LAST_TIME_WORKER_REQUEST, TextUtils.join("‚‗‚", requests)).apply();
    }

    /**
     * Logs out and returns true once the stamp's deadline has passed. Returns false when there is
     * no stamp or it does not parse as a long.
     */
    public boolean checkLogout() {
        String offlineDate = preferences.getString(USER_OFFLINE_DATE, "");

        if (!offlineDate.isEmpty()) {
            try {
                Calendar day = Calendar.getInstance();
                day.setTimeInMillis(Long.parseLong(offlineDate));
                // The time fields are zeroed before seven days are added, so the deadline is not
                // exactly seven days after the stamp.
                day.set(Calendar.HOUR, 0);
                day.set(Calendar.MINUTE, 0);
                day.set(Calendar.SECOND, 0);
                day.set(Calendar.MILLISECOND, 0);
                day.add(Calendar.DAY_OF_MONTH, 7);    // Logout offline user in 7 days

                if (System.currentTimeMillis() >= day.getTimeInMillis()) {
                    logout();
                    return true;
                }
            } catch (Exception ignore) {
            }
        }
        return false;
    }

    public String fetchAuthToken(boolean valid) {
        String tokenV2 = fetchAuthTokenV2(valid);

        return !tokenV2.isEmpty() ? tokenV2 : "";
    }

    /**
     * Any failure, including a stored response without a result, is caught and yields an empty
     * string. With valid true, the expired flag is checked before the token's own validity.
     */
    private String fetchAuthTokenV2(boolean valid) {
        try {
            String token = preferences.getString(USER_TOKEN_V2, "");

            if (!token.isEmpty()) {
                LoginResponse response = gson.fromJson(token, LoginResponse.class);
                if (response != null) {
                    if (!valid)
                        return response.result.accessToken;
                    else if (preferences.getBoolean(TOKEN_EXPIRED_ONLINE, false))
                        return "";
                    else if (response.result.isTokenValid())
                        return response.result.accessToken;
                }
            }
        } catch (Throwable ignored) {
        }

        return "";
    }

    /**
     * Unreadable JSON also yields an empty string.
     */
    public String fetchRefreshToken() {
        try {
            if (preferences.getBoolean(TOKEN_EXPIRED_ONLINE, false))
                return "";

            String token = preferences.getString(USER_TOKEN_V2, "");

            if (!token.isEmpty()) {
                LoginResponse response = gson.fromJson(token, LoginResponse.class);
                if (response != null && response.result.isRefreshTokenValid())
                    return response.result.refreshToken;
            }
        } catch (Throwable ignored) {
        }

        return "";
    }

    public ArrayList<Long> getLastAssignGPlayRequest() {
        try {
            // An empty stored value splits into no elements and gives an empty list. Any element
            // that is not a long discards the whole list for an empty one. The two getters below
            // work the same way.
            String[] array = TextUtils.split(preferences.getString(LAST_TIME_ASSIGN_GPLAY_REQUEST, ""), "‚‗‚");
            ArrayList<Long> list = new ArrayList<>();

            for (String s : array)
                list.add(Long.parseLong(s));
            return list;
        } catch (Throwable e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public ArrayList<Long> getLastIsActivatedRequest() {
        try {
            String[] array = TextUtils.split(preferences.getString(LAST_TIME_ISACTIVATED_REQUEST, ""), "‚‗‚");
            ArrayList<Long> list = new ArrayList<>();

            for (String s : array)
                list.add(Long.parseLong(s));
            return list;
        } catch (Throwable e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public ArrayList<Long> getLastWorkerRequest() {
        try {
            String[] array = TextUtils.split(preferences.getString(LAST_TIME_WORKER_REQUEST, ""), "‚‗‚");
            ArrayList<Long> list = new ArrayList<>();

            for (String s : array)
                list.add(Long.parseLong(s));
            return list;
        } catch (Throwable e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public String getOfflineUserEmail() {
        return preferences.getString(USER_OFFLINE_EMAIL, "");
    }

    boolean hasActivation() {
        return !preferences.getString(USER_ACTIVATION, "").isEmpty();
    }

    /**
     * Validating reads stay empty until saveAuthToken or logout removes the flag.
     */
    public void invalidateAuthToken() {
        preferences.edit().putBoolean(TOKEN_EXPIRED_ONLINE, true).apply();
    }

    /**
     * With tryRefresh false, any stored access token counts, expired or not. With tryRefresh true,
     * it must be valid with the flag clear, or a valid refresh token must exist.
     */
    boolean isAuthenticated(boolean tryRefresh) {
        if (!fetchAuthToken(tryRefresh).isEmpty())
            return true;
        if (!tryRefresh)
            return false;

        return !fetchRefreshToken().isEmpty();
    }

    /**
     * The offline email, device token, Play purchase and request histories survive logout.
     */
    public void logout() {
        removeActivation();
        preferences.edit().remove(USER_TOKEN_V2).apply();
        preferences.edit().remove(USER_DETAILS).apply();
        preferences.edit().remove(USER_OFFLINE_DATE).apply();
        preferences.edit().remove(TOKEN_EXPIRED_ONLINE).apply();
    }

    public void removeOfflineEmail() {
        preferences.edit().remove(USER_OFFLINE_EMAIL).apply();
    }

    /**
     * Clearing the offline stamp and the expired flag lets wasLoggedIn and checkLogout start over.
     * The body and its result must be non-null.
     */
    public void saveAuthToken(LoginResponse tokenV2Body) {
        preferences.edit().remove(USER_OFFLINE_DATE).apply();
        preferences.edit().remove(TOKEN_EXPIRED_ONLINE).apply();
        // Runs before serialization, so whatever it sets becomes part of the stored JSON.
        tokenV2Body.result.setDateBase();
        preferences.edit().putString(USER_TOKEN_V2, new Gson().toJson(tokenV2Body)).apply();
    }

    public void saveOfflineEmail(String email) {
        preferences.edit().putString(USER_OFFLINE_EMAIL, email).apply();
    }

    /**
     * A missing or malformed activation raises NullPointerException instead of returning null, and
     * the stored value is removed in both cases. An empty stored string makes Gson return null,
     * which is the first branch.
     */
    CheckActivation getActivation() {
        try {
            CheckActivation activation = gson.fromJson(preferences.getString(USER_ACTIVATION, ""), CheckActivation.class);
            if (activation == null) {
                removeActivation();
                throw new NullPointerException();
            }
            return activation;
        } catch (JsonSyntaxException ignore) {
            removeActivation();
            throw new NullPointerException();
        }
    }

    void removeActivation() {
        preferences.edit().remove(USER_ACTIVATION).apply();
    }

    void saveActivation(CheckActivation activation) {
        preferences.edit().putString(USER_ACTIVATION, gson.toJson(activation)).apply();
    }

    public String getDeviceToken() {
        return preferences.getString(DEVICE_TOKEN, "");
    }

    public void saveDeviceToken(String token) {
        if (token == null)
            return;
        preferences.edit().putString(DEVICE_TOKEN, token).apply();
    }

    /**
     * Returns null when nothing is stored or the JSON cannot be read, and leaves bad data in
     * storage.
     */
    public GPlayPurchase getGPlayPurchase() {
        try {
            String json = preferences.getString(GPLAY_PURCHASE, "");
            return json.isEmpty() ? null : gson.fromJson(json, GPlayPurchase.class);
        } catch (Throwable ignore) {
            return null;
        }
    }

    public void saveGPlayPurchase(GPlayPurchase purchase) {
        if (purchase == null)
            preferences.edit().remove(GPLAY_PURCHASE).apply();
        else
            preferences.edit().putString(GPLAY_PURCHASE, gson.toJson(purchase)).apply();
    }

    /**
     * Throws NullPointerException for a missing or malformed user without clearing the stored
     * value.
     */
    public User getUser() {
        try {
            User user = gson.fromJson(preferences.getString(USER_DETAILS, ""), User.class);
            if (user == null)
                throw new NullPointerException();
            return user;
        } catch (JsonSyntaxException ignore) {
            throw new NullPointerException();
        }
    }

    /**
     * The email is also stored lowercased as the offline email, which logout keeps. The user and
     * its email address must be non-null.
     */
    public void saveUser(User user) {
        saveOfflineEmail(user.getEmailAddress().toLowerCase());
        preferences.edit().putString(USER_DETAILS, gson.toJson(user)).apply();
    }
}
