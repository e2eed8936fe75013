// Stand-in for the ad SDK's width/height pair.
package com.ixridor.sdk.network.entities;

import java.io.Serializable;

public class Dimen implements Serializable {

    public int width;
    public int height;

    public Dimen(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
