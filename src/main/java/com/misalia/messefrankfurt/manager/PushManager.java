/*
 * Sends this device's push token to the server named in the settings and turns incoming push
 * messages into notifications. registerDevice builds the device record, carries over the uuid from
 * the last stored server answer and posts it asynchronously. The answer is saved under one
 * settings key for the next call. The notification methods are static, so they need no instance
 * and work with any Context.
 */
package com.misalia.messefrankfurt.manager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.net.fcm.Device;
import com.misalia.messefrankfurt.ui.activity.SplashActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Registers this device's push token with the fair's server and shows incoming push messages as
 * notifications.
 */
public class PushManager {

    private static final String TAG = PushManager.class.getName();
    /**
     * Settings key holding the device JSON last returned by the server; only registerDevice reads
     * and writes it.
     */
    private static final String KEY_DEVICE = "push_device";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final MesseFrankfurtApp mApp;

    public PushManager(MesseFrankfurtApp app) {
        mApp = app;
    }

    /**
     * Posts the device with its token to the server's "devices" in the background. The server's
     * answer is kept, so the next registration carries the uuid the server gave the device.
     */
    public void registerDevice(String token) {
        // A null or empty token is not sent at all.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        final SettingsManager settings = mApp.getSettingsManager();
        final Device device = new Device(mApp, token);
        // Until a registration succeeds nothing parseable is stored, so the device goes out
        // without a uuid.
        Device registered = Device.fromJSON(mApp, settings.getStringValue(KEY_DEVICE));
        if (registered != null && !TextUtils.isEmpty(registered.getUuid())) {
            device.setUuid(registered.getUuid());
        }

        // The server URL is used as a prefix, so it must end with a slash for "devices" to form a
        // path.
        Request request = new Request.Builder()
                .url(settings.getServerUrl() + "devices")
                .post(RequestBody.create(JSON, device.toJson()))
                .build();
        // enqueue runs the call on OkHttp's worker threads, so the caller returns at once and both
        // callbacks run off the main thread.
        mApp.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "registerDevice failed", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        Device answer = Device.fromJSON(mApp, response.body().string());
                        // If the answer cannot be parsed into a device, the device as sent is
                        // stored instead.
                        settings.storeStringValue(KEY_DEVICE, (answer != null ? answer : device).toJson());
                    } else {
                        Log.w(TAG, "registerDevice: " + response.code());
                    }
                } finally {
                    // Closing in finally releases the connection even when reading or storing the
                    // body throws.
                    response.close();
                }
            }
        });
    }

    /**
     * Shows the message; tapping it opens the app. The same id replaces an earlier notification.
     */
    public static void sendPushNotification(Context context, String message, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        String channelId = context.getString(R.string.notification_push);
        // The channel id doubles as its name. Creating the channel on every message is harmless,
        // since creating it again has no effect.
        createNotificationChannel(manager, channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);

        Intent intent = new Intent(context, SplashActivity.class);
        // NEW_TASK lets a context that is not an activity start the activity; CLEAR_TOP drops any
        // activities above an existing splash screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification id doubles as the request code, so each id gets its own PendingIntent.
        // Newer Android versions require a mutability flag such as FLAG_IMMUTABLE when creating
        // one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_dashboard_news)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
    }

    /**
     * Channels exist from Android 8.0 on; creating an existing channel again changes nothing.
     */
    public static void createNotificationChannel(NotificationManager manager, String id, String name, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(id, name, importance));
        }
    }
}
