package com.misalia.messefrankfurt.net.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.ui.activity.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/** J10: the push token is registered at the fair's server, and incoming messages become notifications. */
@RunWith(RobolectricTestRunner.class)
public class FcmMessagingServiceTest
{
    private AppHost host;

    @After
    public void stop() throws Exception
    {
        giveToken(null);
        host.stop();
    }

    /**
     * Does the push servers' part: Firebase keeps the token they hand out in its store, where
     * FirebaseInstanceId.getToken() reads it; null takes it away.
     */
    private static void giveToken(String token) throws Exception
    {
        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        Field storeField = FirebaseInstanceId.class.getDeclaredField("store");
        storeField.setAccessible(true);
        Object store = storeField.get(null);
        if (token == null)
        {
            Method deleteAll = store.getClass().getDeclaredMethod("deleteAll");
            deleteAll.setAccessible(true);
            deleteAll.invoke(store);
            return;
        }
        Field metadataField = FirebaseInstanceId.class.getDeclaredField("metadata");
        metadataField.setAccessible(true);
        Object metadata = metadataField.get(instanceId);
        Method appVersion = metadata.getClass().getDeclaredMethod("getAppVersionCode");
        appVersion.setAccessible(true);
        Method saveToken = store.getClass().getDeclaredMethod("saveToken", String.class, String.class, String.class, String.class, String.class);
        saveToken.setAccessible(true);
        saveToken.invoke(store, "", RuntimeEnvironment.getApplication().getString(R.string.gcm_defaultSenderId), "*", token, appVersion.invoke(metadata));
    }

    private JsonObject device(int index)
    {
        return JsonParser.parseString(host.server.getDevices().get(index)).getAsJsonObject();
    }

    @Test
    public void theTokenIsRegisteredOnStartAndWhenItChanges() throws Exception
    {
        // No token yet: nothing to register
        host = new AppHost();
        AppHost.grantPermissions();
        host.startAtDashboard();
        host.runUntil(() -> false, 500);
        assertTrue(host.server.getDevices().isEmpty());
        host.activity.finish();

        giveToken("token-1");
        host.startAtDashboard();
        assertTrue(host.runUntil(() -> !host.server.getDevices().isEmpty(), 10000));
        JsonObject first = device(0);
        assertEquals("token-1", first.get("token").getAsString());
        assertEquals("com.misalia.messefrankfurt", first.get("appPackageName").getAsString());
        assertEquals("GCM", first.get("providerType").getAsString());
        assertTrue(first.has("uuid"));

        // A new token: registered again as the same device
        giveToken("token-2");
        Robolectric.buildService(FcmInstanceIdService.class).create().get().onNewToken("token-2");
        assertTrue(host.runUntil(() -> host.server.getDevices().size() > 1, 10000));
        JsonObject second = device(host.server.getDevices().size() - 1);
        assertEquals("token-2", second.get("token").getAsString());
        assertEquals(first.get("uuid").getAsString(), second.get("uuid").getAsString());
    }

    @Test
    public void messagesBecomeNotifications() throws Exception
    {
        host = new AppHost();
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        FcmMessagingService service = Robolectric.buildService(FcmMessagingService.class).create().get();

        Bundle data = new Bundle();
        data.putString("google.message_id", "m-1");
        data.putString("message", "Hall 4.1 opens at nine today.");
        service.onMessageReceived(new RemoteMessage(data));
        Bundle display = new Bundle();
        display.putString("gcm.n.e", "1");
        display.putString("gcm.n.body", "The fashion show starts in ten minutes.");
        service.onMessageReceived(new RemoteMessage(display));
        // Nothing to show
        service.onMessageReceived(new RemoteMessage(new Bundle()));

        List<Notification> shown = notifications.getAllNotifications();
        assertEquals(2, shown.size());
        assertEquals("Hall 4.1 opens at nine today.", shadowOf(shown.get(0)).getContentText());
        assertEquals("The fashion show starts in ten minutes.", shadowOf(shown.get(1)).getContentText());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), shadowOf(shown.get(0)).getContentTitle());
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());

        // The same message again replaces its notification
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(2, notifications.getAllNotifications().size());
    }
}
