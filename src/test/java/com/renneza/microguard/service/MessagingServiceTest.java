/*
 * Checks that MessagingService is registered for messaging events. It also checks that
 * onMessageReceived posts a notification only for a data message of type message whose
 * version_code matches this build, on the package's _other channel, with a tap that opens the
 * message's link. Messages are built with RemoteMessage.Builder and passed straight to the
 * service, and the shadow NotificationManager counts what is posted.
 */
package com.renneza.microguard.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    /**
     * Every message from this helper has type message, title News and the same content; only
     * version_code and intent vary.
     */
    private static RemoteMessage message(String versionCode, String intent) {
        return new RemoteMessage.Builder("push@fcm.example").addData("type", "message").addData("title", "News")
                .addData("content", "Version notes").addData("version_code", versionCode).addData("intent", intent).build();
    }

    @Test
    public void dataMessagePostsNotificationOnlyForThisVersion() {
        // FCM starts the service that the manifest registers for MESSAGING_EVENT
        Context app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        // The first service that answers the event in this package must be MessagingService.
        assertEquals(MessagingService.class.getName(), found.get(0).serviceInfo.name);
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));

        // another build's version code: nothing is posted
        service.onMessageReceived(message("1", ""));
        assertEquals(0, notifications.size());

        // this build's version code, with a link: posted on the "<pkg>_other" channel, the tap opens the link
        service.onMessageReceived(message("6500", "https://news.example/6.5"));
        // Exactly one notification is posted, for the message with version code 6500.
        assertEquals(1, notifications.size());
        Notification posted = notifications.getAllNotifications().get(0);
        assertEquals("News", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(service.getPackageName() + "_other", posted.getChannelId());
        // getSavedIntent returns the intent wrapped by the notification's content PendingIntent.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        // The tap is a VIEW intent that carries the intent field's URL as its data.
        assertEquals("https://news.example/6.5", tap.getDataString());

        // a type other than "message" is ignored
        service.onMessageReceived(new RemoteMessage.Builder("push@fcm.example").addData("type", "other").build());
        assertEquals(1, notifications.size());
    }
}
