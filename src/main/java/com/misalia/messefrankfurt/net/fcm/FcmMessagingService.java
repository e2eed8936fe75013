/*
 * Turns an incoming push message into a local notification through PushManager. The text is taken
 * from the data payload's "message" entry first, and only if that is absent from the notification
 * body. Messages with no text from either source are logged at most and otherwise ignored.
 */
package com.misalia.messefrankfurt.net.fcm;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.misalia.messefrankfurt.manager.PushManager;

import java.util.Map;

public class FcmMessagingService extends FcmInstanceIdService
{

    /**
     * Uses the fully qualified class name as the log tag.
     */
    private static final String TAG = FcmMessagingService.class.getName();

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        String from = remoteMessage != null ? remoteMessage.getFrom() : null;

        if (from != null) {
            Log.d(TAG, "From: " + from);
        }

        remoteMessage.getMessageType();

        String messageBody = null;

        // The data map's "message" value takes priority, so a message carrying both a data payload
        // and a notification shows the data text.
        Map data = remoteMessage.getData();
        if (data != null && data.containsKey("message")) {
            messageBody = (String) data.get("message");
        }

        // Check if message contains a notification payload.
        if (messageBody == null) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification != null) {
                messageBody = notification.getBody();
            }
        }

        // The notification id is the hash of the message id, or the hash of the body text when the
        // message id is empty. With no message id, two messages with the same body therefore get
        // the same id.
        if (messageBody != null) {
            Log.d(TAG, "Notification Message Body: " + messageBody);
            String messageId = remoteMessage.getMessageId();
            if (!TextUtils.isEmpty(messageId)) {
                PushManager.sendPushNotification(getApplicationContext(), messageBody, messageId.hashCode());
            } else {
                PushManager.sendPushNotification(getApplicationContext(), messageBody, messageBody.hashCode());
            }
        }


    }
}
