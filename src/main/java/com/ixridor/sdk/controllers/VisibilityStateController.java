/*
 * Combines the host's resumed or paused state with the container's visibility to decide when
 * content counts as visible, and reports changes to a Listener. Each setter stores its input and
 * reruns update, which notifies only when the combined flag or the visible percentage changes. The
 * listener is transient, so after deserialization nothing is notified until setListener is called.
 */
package com.ixridor.sdk.controllers;

import android.view.View;

import com.ixridor.sdk.network.entities.Dimen;

import java.io.Serializable;

public class VisibilityStateController implements Serializable {

    private transient Listener listener;

    private WorldState workState = WorldState.UNDEFINED;
    private boolean containerVisibility = false;
    private float containerVisibilityPercent;

    private float lastVisibilityPercent;
    private boolean visibility;

    public VisibilityStateController(Listener listener) {
        this.listener = listener;
    }

    public void onResume() {
        setWorkState(WorldState.ON_RESUME);
    }

    public void onPause() {
        setWorkState(WorldState.ON_PAUSE);
    }

    /**
     * Only detaches the listener. The setters still update state afterwards, but they notify no
     * one.
     */
    public void destroy() {
        listener = null;
    }

    /**
     * Content counts as visible only when resumed and the container is visible. The listener hears
     * only transitions, so a first false result fires nothing. While not resumed, the stored
     * percent is overwritten with 0. For example, 0.5 while resumed fires 0.5, onPause then fires
     * 0, and onResume fires no percentage until a new one is set.
     */
    private void update() {
        boolean visibilityBeforeUpdate = visibility;
        visibility = (workState == WorldState.ON_RESUME && containerVisibility);
        if (visibilityBeforeUpdate != visibility) {
            if (listener != null) {
                listener.onVisibilityChange(visibility);
            }
        }
        //Cannot fire percentageChanges if Activity is in background
        if (workState != WorldState.ON_RESUME) {
            containerVisibilityPercent = 0;
        }
        if (lastVisibilityPercent != containerVisibilityPercent) {
            lastVisibilityPercent = containerVisibilityPercent;
            if (listener != null) {
                listener.onVisibilityPercentageChange(containerVisibilityPercent);
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setWorkState(WorldState workState) {
        this.workState = workState;
        update();
    }

    public void setContainerVisibility(boolean containerVisibilitySubscribe) {
        this.containerVisibility = containerVisibilitySubscribe;
        update();
    }

    public void setContainerVisibilityPercent(float percent) {
        this.containerVisibilityPercent = percent;
        update();
    }

    public boolean getVisibilityState() {
        return visibility;
    }

    public static interface Listener {
        public void onVisibilityChange(boolean visibility);

        public void onVisibilityPercentageChange(float percentage);
    }

    public static enum WorldState {
        UNDEFINED(-1), ON_RESUME(0), ON_PAUSE(1);

        private int value;

        private WorldState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps 0 and 1 back to their states; any other code, including -1, gives UNDEFINED.
         */
        public static WorldState parseType(int value) {
            switch (value) {
                case 0: {
                    return ON_RESUME;
                }
                case 1: {
                    return ON_PAUSE;
                }
            }
            return UNDEFINED;
        }
    }

    public static interface VisibilityParamsListener {
        public Dimen screenSize();

        public View getView();
    }
}
