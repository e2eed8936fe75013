// Stand-in for the ad SDK's authorization error: thrown when a request cannot be signed.
package com.ixridor.sdk.network.network;

public class AuthorizationError extends Exception {

    public AuthorizationError(String message) {
        super(message);
    }
}
