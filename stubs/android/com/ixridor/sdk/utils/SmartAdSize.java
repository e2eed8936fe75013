// Stand-in for the ad SDK's smart banner size: without a size the banner takes the size its layout gives it.
package com.ixridor.sdk.utils;

public class SmartAdSize extends AdSize {

    public SmartAdSize() {
        this(-1, -1);
    }

    public SmartAdSize(int width, int height) {
        super(width, height);
    }
}
