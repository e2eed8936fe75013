// Stand-in for the ad SDK's advertising id property: the id and whether ad tracking is limited.
package com.ixridor.sdk.network.mraid.properties;

public class MraidDeviceIdProperty extends MraidBaseProperty {

    final boolean limitAdTracking;

    public MraidDeviceIdProperty(String advertisingId, boolean limitAdTracking) {
        super("adid", advertisingId);
        this.limitAdTracking = limitAdTracking;
    }

    /**
     * 1 when tracking is limited or no advertising id is known, 0 otherwise.
     */
    public static int deviceLimitCheck(MraidDeviceIdProperty property) {
        return (property == null || property.limitAdTracking) ? 1 : 0;
    }
}
