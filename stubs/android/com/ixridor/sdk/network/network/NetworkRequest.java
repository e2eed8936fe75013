// Stand-in for the ad SDK's network request: the method and URL of a task.
package com.ixridor.sdk.network.network;

public class NetworkRequest {

    public static enum Method {
        GET, POST
    }

    private final Method method;
    private final String url;

    public NetworkRequest(Method method, String url) {
        this.method = method;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
