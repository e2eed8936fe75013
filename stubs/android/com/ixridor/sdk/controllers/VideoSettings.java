// Stand-in for the ad SDK's video ad settings: when the close button shows.
package com.ixridor.sdk.controllers;

public class VideoSettings {

    public static enum CloseButtonShowBehavior {
        ALWAYS, AFTER_COMPLETE, NEVER
    }

    private final CloseButtonShowBehavior closeButtonShowBehavior;

    public VideoSettings(CloseButtonShowBehavior closeButtonShowBehavior) {
        this.closeButtonShowBehavior = closeButtonShowBehavior;
    }

    public CloseButtonShowBehavior getCloseButtonShowBehavior() {
        return closeButtonShowBehavior;
    }
}
