// Stand-in for the ad SDK's network error: a type, a code and a message.
package com.ixridor.sdk.network.network;

public class NetworkError {

    public static enum Type {
        NETWORK, SERVER
    }

    private final Type type;
    private final int code;
    private final String message;

    public NetworkError(Type type, int code, String message) {
        this.type = type;
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
