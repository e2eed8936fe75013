// Stand-in for the ad SDK's downloaded picture entity: where the file was saved.
package com.ixridor.sdk.network.entities;

public class PicEntity {

    private final String path;
    private final String name;

    public PicEntity(String path, String name) {
        this.path = path;
        this.name = name;
    }
}
