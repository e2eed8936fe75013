// Stand-in for the ad SDK's network success callback.
package com.ixridor.sdk.network.network;

public interface SuccessListener {
    public void onSuccess(NetworkTask task, NetworkResponse response);
}
