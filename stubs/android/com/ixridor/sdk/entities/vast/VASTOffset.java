// Stand-in for the ad SDK's VAST mid-roll offset: a number read by the schedule's type.
package com.ixridor.sdk.entities.vast;

public class VASTOffset {

    private final Integer value;

    public VASTOffset(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
