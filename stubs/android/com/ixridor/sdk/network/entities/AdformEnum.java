// Stand-in for the ad SDK's enums: the ad placement types.
package com.ixridor.sdk.network.entities;

public class AdformEnum {

    public static enum PlacementType {
        INLINE, INTERSTITIAL, VIDEO
    }
}
