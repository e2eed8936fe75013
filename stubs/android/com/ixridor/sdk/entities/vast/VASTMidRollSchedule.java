// Stand-in for the ad SDK's VAST mid-roll schedule: the type, its offsets and the seconds already shown.
package com.ixridor.sdk.entities.vast;

import com.ixridor.sdk.entities.MidRollType;

import java.util.HashSet;

public class VASTMidRollSchedule {

    private final MidRollType type;
    private final VASTOffsets offsets;
    private final HashSet<Long> shownTimes = new HashSet<>();

    public VASTMidRollSchedule(MidRollType type, VASTOffsets offsets) {
        this.type = type;
        this.offsets = offsets;
    }

    public MidRollType getType() {
        return type;
    }

    public VASTOffsets getOffsets() {
        return offsets;
    }

    public boolean isAlreadyShown(long time) {
        return shownTimes.contains(time);
    }

    public void addShownTime(long time) {
        shownTimes.add(time);
    }
}
