// Stand-in for the ad SDK's VAST mid-roll offset list.
package com.ixridor.sdk.entities.vast;

import java.util.ArrayList;

public class VASTOffsets {

    private final ArrayList<VASTOffset> offsets;

    public VASTOffsets(ArrayList<VASTOffset> offsets) {
        this.offsets = offsets;
    }

    public ArrayList<VASTOffset> getOffsets() {
        return offsets;
    }
}
