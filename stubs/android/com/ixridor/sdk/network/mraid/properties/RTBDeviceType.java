// Stand-in for the ad SDK's bid request device type property factory.
package com.ixridor.sdk.network.mraid.properties;

import android.content.Context;
import android.content.res.Configuration;

public class RTBDeviceType {

    /**
     * OpenRTB device types: 5 tablet (large screens and up), 4 phone.
     */
    public static MraidBaseProperty createWithContext(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return new MraidBaseProperty("devicetype", size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 5 : 4);
    }
}
