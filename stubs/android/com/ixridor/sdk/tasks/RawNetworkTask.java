// Stand-in for the ad SDK's raw network task: a request whose response is not read.
package com.ixridor.sdk.tasks;

import com.ixridor.sdk.network.network.NetworkRequest;
import com.ixridor.sdk.network.network.NetworkTask;

public class RawNetworkTask extends NetworkTask<String> {

    public RawNetworkTask(NetworkRequest.Method method, String url) {
        super(method, url, String.class);
    }
}
