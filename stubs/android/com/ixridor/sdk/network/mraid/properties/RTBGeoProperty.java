// Stand-in for the ad SDK's bid request geo property factory.
package com.ixridor.sdk.network.mraid.properties;

import android.location.Location;

import com.ixridor.sdk.network.builders.RequestPropertyBuilder2;

public class RTBGeoProperty {

    /**
     * Returns null without a location.
     */
    public static MraidBaseProperty createWithLocation(Location location) {
        if (location == null) {
            return null;
        }
        return CombinedMraidProperty.create("geo", true, RequestPropertyBuilder2.init()
                .addProperty("lat", location.getLatitude())
                .addProperty("lon", location.getLongitude())
                .getProperties());
    }
}
