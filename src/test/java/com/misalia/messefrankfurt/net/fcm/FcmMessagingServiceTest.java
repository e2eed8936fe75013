/*
 * Drives the app's Firebase messaging handling end to end under Robolectric. An AppHost runs the
 * app against a local fair server that records device registrations. Reflection puts a push token
 * into Firebase's own token store, or removes it, and the app's MESSAGING_EVENT service is bound
 * by hand so that Firebase's dispatch can reach it. One test checks that a token is registered on
 * start only once it exists, and again, as the same device, when a new token arrives. The other
 * turns delivered broadcasts into notifications and ignores empty and repeated messages.
 */
package com.misalia.messefrankfurt.net.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FcmBroadcastProcessor;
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
import java.util.ArrayList;
import java.util.List;

/** the push token is registered at the fair's server, and incoming messages become notifications. */
@RunWith(RobolectricTestRunner.class)
public class FcmMessagingServiceTest
{
    /**
     * Created by each test; the after-hook stops it.
     */
    private AppHost host;

    @After
    public void stop() throws Exception
    {
        // The token store is read from a static field, so a token left there would carry over into
        // the next test.
        giveToken(null);
        FcmBroadcastProcessor.reset();
        host.stop();
    }

    /**
     * Does Android's part when Firebase's dispatch binds to the app's MESSAGING_EVENT service: the
     * service that the package manager resolves for it is created and hands over its binder.
     */
    private static void bindMessagingService() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // The manifest decides which service handles the action, so the test binds whatever class
        // it names.
        ResolveInfo resolved = app.getPackageManager().resolveService(event, 0);
        Service service = Robolectric.buildService(Class.forName(resolved.serviceInfo.name).asSubclass(Service.class)).create().get();
        // Registering this binder with the shadow application lets later bindService calls for
        // that component connect to this very service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, resolved.serviceInfo.name), service.onBind(event));
    }

    /** A message as Google Play services delivers it: a broadcast to the receiver that the manifest declares. */
    private static void deliver(String... extras)
    {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Extras come as key and value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < extras.length; i += 2)
        {
            message.putExtra(extras[i], extras[i + 1]);
        }
        // The broadcast is handled only as the host runs the app, which is why each delivery is
        // followed by a runUntil wait.
        RuntimeEnvironment.getApplication().sendBroadcast(message);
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
        // The store is a static field, so it is read with a null target, while metadata below is
        // an instance field of getInstance().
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
        // The token is stored under the app's sender id from resources and the scope "*", with the
        // app version code read from Firebase's own metadata object.
        saveToken.invoke(store, "", RuntimeEnvironment.getApplication().getString(R.string.gcm_defaultSenderId), "*", token, appVersion.invoke(metadata));
    }

    private JsonObject device(int index)
    {
        // Each entry is a raw JSON body that the stub server received, in the order it arrived.
        return JsonParser.parseString(host.server.getDevices().get(index)).getAsJsonObject();
    }

    @Test
    public void theTokenIsRegisteredOnStartAndWhenItChanges() throws Exception
    {
        // No token yet: nothing to register
        host = new AppHost();
        AppHost.grantPermissions();
        host.startAtDashboard();
        // A condition that is never true just runs the app for the full 500 ms, which gives it
        // time to register if it were going to.
        host.runUntil(() -> false, 500);
        assertTrue(host.server.getDevices().isEmpty());
        // Finished so that the next startAtDashboard starts the app again and registration on
        // start runs with the token now present.
        host.activity.finish();

        giveToken("token-1");
        host.startAtDashboard();
        assertTrue(host.runUntil(() -> !host.server.getDevices().isEmpty(), 10000));
        JsonObject first = device(0);
        assertEquals("token-1", first.get("token").getAsString());
        assertEquals("com.misalia.messefrankfurt", first.get("appPackageName").getAsString());
        assertEquals("GCM", first.get("providerType").getAsString());
        assertTrue(first.has("uuid"));

        // A new token, handed to the app's service by Firebase's dispatch: registered again as the same device
        giveToken("token-2");
        // The service must be bound before the NEW_TOKEN intent is processed, so that the dispatch
        // reaches the app's service.
        bindMessagingService();
        new FcmBroadcastProcessor(RuntimeEnvironment.getApplication())
                .process(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-2"));
        assertTrue(host.runUntil(() -> host.server.getDevices().size() > 1, 10000));
        // The last entry is the newest registration, however many came before it.
        JsonObject second = device(host.server.getDevices().size() - 1);
        assertEquals("token-2", second.get("token").getAsString());
        // Equal uuid and device identifier mean the new token updates the existing device rather
        // than adding one.
        assertEquals(first.get("uuid").getAsString(), second.get("uuid").getAsString());
        assertEquals(first.get("deviceIdentifier").getAsString(), second.get("deviceIdentifier").getAsString());
    }

    @Test
    public void messagesBecomeNotifications() throws Exception
    {
        host = new AppHost();
        host.startAtDashboard();
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        bindMessagingService();

        // A data message carrying its text under "message", followed by a notification-style
        // payload using the gcm.n keys; both must show their text.
        deliver("google.message_id", "m-1", "message", "Hall 4.1 opens at nine today.");
        assertTrue(host.runUntil(() -> notifications.getAllNotifications().size() == 1, 10000));
        deliver("google.message_id", "m-2", "gcm.n.e", "1", "gcm.n.body", "The fashion show starts in ten minutes.");
        assertTrue(host.runUntil(() -> notifications.getAllNotifications().size() == 2, 10000));
        // Nothing to show
        deliver("google.message_id", "m-3");

        List<String> texts = new ArrayList<>();
        for (Notification shown : notifications.getAllNotifications())
        {
            texts.add(shadowOf(shown).getContentText().toString());
            // Every notification carries the app name as its title and opens SplashActivity.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), shadowOf(shown).getContentTitle());
            Intent open = shadowOf(shown.contentIntent).getSavedIntent();
            assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        }
        assertTrue(texts.contains("Hall 4.1 opens at nine today."));
        assertTrue(texts.contains("The fashion show starts in ten minutes."));

        // The same message again gives no second notification
        deliver("google.message_id", "m-1", "message", "Hall 4.1 opens at nine today.");
        // Runs the app for a full second so that a duplicate notification would have time to
        // appear.
        host.runUntil(() -> false, 1000);
        assertEquals(2, notifications.getAllNotifications().size());
    }
}
