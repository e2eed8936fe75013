// Stand-in for the ad SDK's mid-roll schedule types.
package com.ixridor.sdk.entities;

public enum MidRollType {
    CUE_POINT(0), EVERY_X_CUE_POINTS(1), EVERY_X_SECONDS(2), PERCENTAGE(3), FIXED(4);

    private final int value;

    MidRollType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Null for an unknown value.
     */
    public static MidRollType parse(int value) {
        for (MidRollType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
