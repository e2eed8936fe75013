// Stand-in for the ad SDK's network error callback.
package com.ixridor.sdk.network.network;

public interface ErrorListener {
    public void onError(NetworkTask task, NetworkError error);
}
