/*
 * Translates the video player's state into overlay updates sent to an Updater. Each handle call
 * with a non-null state first reports close-button visibility, derived from the settings' close
 * behaviour, and then one set of overlay rules together with the stored skip delay. The skip and
 * full-screen flags, both true by default, choose which rule set PLAYING and PAUSED use. They must
 * therefore be set before the handle call they should affect.
 */
package com.ixridor.sdk.controllers;

import com.ixridor.sdk.network.utils.Log;

import java.util.EnumSet;

public class VideoOverlayStateController {

    /**
     * No video -> no controls
     * Preparing -> do not show controls
     * Playing -> show controls, with skip if skip is enabled.
     * Paused -> show controls without skip.
     * Playback completed -> reset controls
     */

    public static interface Updater {
        public void onCloseUpdate(boolean isVisible);
        public void onRuleUpdate(EnumSet<AbsOverlayController.ViewShowRule> rules, long skipSeconds);
    }

    public static enum State {
        NO_VIDEO, PREPARING, PAUSED, PLAYING, PLAYBACK_COMPLETE
    }

    public static final boolean DEBUG = false;
    //internal fields
    final Updater updater;
    /**
     * Defaults to true, so PLAYING offers skip until setSkip(false) is called.
     */
    boolean skip = true;
    boolean showFullScreenButton = true;
    //skip properties
    private long skipSeconds;

    /**
     * A null updater throws at once, so handle never needs to check it.
     */
    public VideoOverlayStateController(final Updater updater) {
        if (updater == null)
            throw new IllegalArgumentException("Cannot function properly without a listener");
        this.updater = updater;
    }

    /**
     * A null state does nothing. With null settings, close is hidden once up front and each case
     * skips its own close update, so the updater still gets exactly one close call and one rule
     * call. PREPARING and NO_VIDEO behave the same way.
     */
    public void handle(final VideoSettings videoSettings, final State state) {
        if (state == null) {
            return;
        }
        Log.debugError(DEBUG, "OverlayState:" + state.name() + "/" + videoSettings);
        if (videoSettings == null) {
            updater.onCloseUpdate(false);
        }
        switch (state) {
            case PREPARING: {
                if (videoSettings != null) {
                    updater.onCloseUpdate(videoSettings.getCloseButtonShowBehavior() == VideoSettings.CloseButtonShowBehavior.ALWAYS);
                }
                updater.onRuleUpdate(AbsOverlayController.ViewShowRule.UNAVAILABLE, skipSeconds);
            }
            break;
            case NO_VIDEO: {
                if (videoSettings != null) {
                    updater.onCloseUpdate(videoSettings.getCloseButtonShowBehavior() == VideoSettings.CloseButtonShowBehavior.ALWAYS);
                }
                updater.onRuleUpdate(AbsOverlayController.ViewShowRule.UNAVAILABLE, skipSeconds);
            }
            break;
            case PAUSED: {
                if (videoSettings != null) {
                    updater.onCloseUpdate(videoSettings.getCloseButtonShowBehavior() == VideoSettings.CloseButtonShowBehavior.ALWAYS);
                }
                // Paused never offers skip, whatever the skip flag says.
                updater.onRuleUpdate(getNoSkipShowRulesSet(), skipSeconds);
            }
            break;
            case PLAYING: {
                if (videoSettings != null) {
                    updater.onCloseUpdate(videoSettings.getCloseButtonShowBehavior() == VideoSettings.CloseButtonShowBehavior.ALWAYS);
                }
                // Skip appears only while playing with skip enabled. For example, skip true and
                // showFullScreenButton false gives ALL_WO_FULLSCREEN.
                updater.onRuleUpdate((isSkip() ? getAllShowRulesSet() : getNoSkipShowRulesSet()), skipSeconds);
            }
            break;
            case PLAYBACK_COMPLETE: {
                if (videoSettings != null) {
                    // After completion, close also shows for AFTER_COMPLETE, not only for ALWAYS.
                    updater.onCloseUpdate(videoSettings.getCloseButtonShowBehavior() == VideoSettings.CloseButtonShowBehavior.ALWAYS
                            || videoSettings.getCloseButtonShowBehavior() == VideoSettings.CloseButtonShowBehavior.AFTER_COMPLETE);
                }
                updater.onRuleUpdate(AbsOverlayController.ViewShowRule.RESET, skipSeconds);
            }
            break;
        }
    }

    public void setSkip(boolean skip) {
        this.skip = skip;
    }

    public void setShowFullScreenButton(boolean showFullScreenButton) {
        this.showFullScreenButton = showFullScreenButton;
    }

    public boolean isSkip() {
        return skip;
    }

    /**
     * Chosen by showFullScreenButton alone; handle applies the skip flag by choosing between this
     * set and the no-skip set.
     */
    public EnumSet<AbsOverlayController.ViewShowRule> getAllShowRulesSet(){
        if (showFullScreenButton) {
            return AbsOverlayController.ViewShowRule.ALL;
        } else {
            return AbsOverlayController.ViewShowRule.ALL_WO_FULLSCREEN;
        }
    }

    public EnumSet<AbsOverlayController.ViewShowRule> getNoSkipShowRulesSet(){
        if (showFullScreenButton) {
            return AbsOverlayController.ViewShowRule.ALL_WO_SKIP;
        } else {
            return AbsOverlayController.ViewShowRule.ALL_WO_SKIP_FULLSCREEN;
        }
    }

    /**
     * Passed unchanged with every rule update and stays 0 until it is set.
     */
    public void setSkipSeconds(long skipSeconds) {
        this.skipSeconds = skipSeconds;
    }

    public long getSkipSeconds() {
        return skipSeconds;
    }
}
