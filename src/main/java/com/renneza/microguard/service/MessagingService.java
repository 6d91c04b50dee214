/*
 * Firebase Cloud Messaging service that passes incoming messages and new registration tokens
 * unchanged to BaseFirebaseMessaging.
 */
package com.renneza.microguard.service;

import com.google.firebase.messaging.RemoteMessage;
import com.renneza.module.BaseFirebaseMessaging;

public class MessagingService extends BaseFirebaseMessaging {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }
}
