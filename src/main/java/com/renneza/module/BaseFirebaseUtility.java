package com.renneza.module;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * Keeps the latest FCM registration token in the default SharedPreferences (key "fcm_token"),
 * where the app's server requests can read it.
 */
public class BaseFirebaseUtility {
    static final String KEY_FCM_TOKEN = "fcm_token";

    public static void sendFCMToken(Context context, String token) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_FCM_TOKEN, token).apply();
    }
}
