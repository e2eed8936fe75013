// Stand-in for the ad SDK's video ad player: only its roll types.
package com.ixridor.sdk.pub;

public class VideoPlayer {

    public static enum RollType {
        PREROLL, MIDROLL, POSTROLL
    }
}
