// Stand-in for the ad SDK's video overlay controller: which overlay controls may show.
package com.ixridor.sdk.controllers;

import java.util.EnumSet;

public abstract class AbsOverlayController {

    public static enum ViewShowRule {
        PLAY, MUTE, SKIP, FULLSCREEN;

        public static final EnumSet<ViewShowRule> ALL = EnumSet.allOf(ViewShowRule.class);
        public static final EnumSet<ViewShowRule> ALL_WO_FULLSCREEN = EnumSet.of(PLAY, MUTE, SKIP);
        public static final EnumSet<ViewShowRule> ALL_WO_SKIP = EnumSet.of(PLAY, MUTE, FULLSCREEN);
        public static final EnumSet<ViewShowRule> ALL_WO_SKIP_FULLSCREEN = EnumSet.of(PLAY, MUTE);
        public static final EnumSet<ViewShowRule> UNAVAILABLE = EnumSet.noneOf(ViewShowRule.class);
        // After completion only play (replay) is offered.
        public static final EnumSet<ViewShowRule> RESET = EnumSet.of(PLAY);
    }
}
