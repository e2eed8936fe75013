package com.misalia.messefrankfurt.net.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Push: the device registration at the server and incoming messages as notifications. */
@RunWith(RobolectricTestRunner.class)
public class FcmMessagingServiceTest
{
    private final MesseFrankfurtApp app = (MesseFrankfurtApp) RuntimeEnvironment.getApplication();

    private static JsonObject device(String json)
    {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    @Test
    public void theDeviceIsRegisteredAndKeepsTheUuidTheServerGaveIt() throws Exception
    {
        AppHost host = new AppHost();
        try
        {
            app.getPushManager().registerDevice("");
            app.getPushManager().registerDevice("token-1");
            assertTrue(host.runUntil(() -> app.getSettingsManager().getStringValue("push_device") != null, 10000));
            app.getPushManager().registerDevice("token-2");
            assertTrue(host.runUntil(() -> host.server.getDevices().size() == 2, 10000));

            JsonObject first = device(host.server.getDevices().get(0));
            JsonObject second = device(host.server.getDevices().get(1));
            assertEquals("token-1", first.get("token").getAsString());
            assertEquals(app.getPackageName(), first.get("appPackageName").getAsString());
            assertEquals("token-2", second.get("token").getAsString());
            assertEquals(first.get("uuid").getAsString(), second.get("uuid").getAsString());
        }
        finally
        {
            host.stop();
        }
    }

    @Test
    public void aPushMessageBecomesANotification() throws Exception
    {
        FcmMessagingService service = Robolectric.buildService(FcmMessagingService.class).create().get();
        // the data message wins over the notification's body
        service.onMessageReceived(new RemoteMessage.Builder("fair@fcm.googleapis.com").setMessageId("m1")
                .addData("message", "Hall 4.1 opens at 9:00").addData("gcm.n.e", "1").addData("gcm.n.body", "Welcome").build());
        service.onMessageReceived(new RemoteMessage.Builder("fair@fcm.googleapis.com").setMessageId("m2")
                .addData("gcm.n.e", "1").addData("gcm.n.body", "The Opening Show starts in 10 minutes").build());
        // nothing to show
        service.onMessageReceived(new RemoteMessage.Builder("fair@fcm.googleapis.com").setMessageId("m3")
                .addData("topic", "news").build());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications())
        {
            texts.add(notification.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(SplashActivity.class.getName(),
                    shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        }
        assertEquals(2, texts.size());
        assertTrue(texts.contains("Hall 4.1 opens at 9:00"));
        assertTrue(texts.contains("The Opening Show starts in 10 minutes"));
    }
}
