// Stand-in for the ad SDK's bid request advertising id ("ifa") property factory.
package com.ixridor.sdk.network.mraid.properties;

public class RTBAdvertisingProperty {

    /**
     * Returns null when no advertising id is known.
     */
    public static MraidBaseProperty createWithAdvertisingId(MraidDeviceIdProperty advertisingId) {
        if (advertisingId == null || advertisingId.value == null) {
            return null;
        }
        return new MraidBaseProperty("ifa", advertisingId.value);
    }
}
