// Stand-in for the ad SDK's bid request connection type property factory.
package com.ixridor.sdk.network.mraid.properties;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class RTBConnectionType {

    /**
     * OpenRTB connection types: 0 unknown, 1 ethernet, 2 wifi, 3 cellular.
     */
    @SuppressWarnings("deprecation")
    public static MraidBaseProperty createWithContext(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        int type = 0;
        if (info != null) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_ETHERNET:
                    type = 1;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    type = 2;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    type = 3;
                    break;
            }
        }
        return new MraidBaseProperty("connectiontype", type);
    }
}
