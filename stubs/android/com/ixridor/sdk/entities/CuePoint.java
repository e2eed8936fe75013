// Stand-in for the ad SDK's video cue point: an identifier and its second in the content.
package com.ixridor.sdk.entities;

public class CuePoint {

    private final int identifier;
    private final long value;

    public CuePoint(int identifier, long value) {
        this.identifier = identifier;
        this.value = value;
    }

    public int getIdentifier() {
        return identifier;
    }

    public long getValue() {
        return value;
    }
}
