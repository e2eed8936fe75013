// Stand-in for the ad SDK's network response: an entity or an error.
package com.ixridor.sdk.network.network;

public class NetworkResponse<T> {

    private T entity;
    private NetworkError error;

    public NetworkResponse(T entity) {
        this.entity = entity;
    }

    public NetworkResponse(NetworkError error) {
        this.error = error;
    }

    public T getEntity() {
        return entity;
    }
}
