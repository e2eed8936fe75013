// Stand-in for the ad SDK's advertising id lookup: no Play services id provider here, so it finishes without an id.
package com.ixridor.sdk.network.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixridor.sdk.network.mraid.properties.MraidDeviceIdProperty;

public class AdvertisingIdTask {

    public static interface Listener {
        public void onFinish(MraidDeviceIdProperty adId);
    }

    private final Listener listener;
    private boolean running;

    public AdvertisingIdTask(Context context, Listener listener) {
        this.listener = listener;
    }

    public void execute() {
        running = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                running = false;
                listener.onFinish(null);
            }
        });
    }

    public boolean isRunning() {
        return running;
    }
}
