/*
 * Receives Firebase Cloud Messaging pushes and turns data messages whose type is "message" into
 * local notifications through BaseNotification.notify, filtered by the installed version code. The
 * static register methods subscribe the app to topics, and onNewToken passes each refreshed
 * registration token to BaseFirebaseUtility.sendFCMToken.
 */
package com.renneza.module;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class BaseFirebaseMessaging extends FirebaseMessagingService {

    /**
     * Maps a missing key to "", so callers can compare values and call isEmpty without null
     * checks.
     */
    private String getData(Map<String, String> data, String key) {
        try {
            String value = data.get(key);
            return value != null ? value : "";
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Falls back to 0 when the package lookup fails.
     */
    private static int getVersionCode(@NonNull Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return 0;
    }

    /**
     * Subscribes to five topics. For package com.example.app at version 7 they are android_all,
     * com.example.app, com.example.app_7, com.example.app_GOOGLE and com.example.app_GOOGLE_7, so
     * a push can target every app, one app, or one version of it.
     */
    public static void register(Context context) {
        try {
            FirebaseMessaging fm = FirebaseMessaging.getInstance();
            fm.subscribeToTopic("android_all");
            fm.subscribeToTopic(context.getPackageName());
            fm.subscribeToTopic(String.format("%s_%s", context.getPackageName(), getVersionCode(context)));
            fm.subscribeToTopic(String.format("%s_%s", context.getPackageName(), "GOOGLE"));
            fm.subscribeToTopic(String.format("%s_%s_%s", context.getPackageName(), "GOOGLE", getVersionCode(context)));
        } catch (Throwable ignore) {
        }
    }

    /**
     * Subscribes when subscribe is true and otherwise unsubscribes from the same topic name.
     */
    public static void register(String topic, boolean subscribe) {
        try {
            FirebaseMessaging fm = FirebaseMessaging.getInstance();
            if (subscribe) fm.subscribeToTopic(topic);
            else fm.unsubscribeFromTopic(topic);
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();
        if (data.containsKey("type")) {
            /*
            # FCM Parameters

            ## Messages:
            - title
            - content
            - intent
            - version_code
             */
            if (getData(data, "type").equals("message")) {
                String versionCode = getData(data, "version_code");
                // An empty version_code reaches every version; otherwise it must equal the
                // installed version as a decimal string, so "42" is shown on version 42 and
                // dropped on 41.
                if (versionCode.isEmpty() || versionCode.equals(String.valueOf(getVersionCode(this))))
                    BaseNotification.notify(this, getData(data, "title"), getData(data, "content"), getData(data, "intent"));
            }
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        BaseFirebaseUtility.sendFCMToken(this, token);
    }
}
