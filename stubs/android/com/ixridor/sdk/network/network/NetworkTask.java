// Stand-in for the ad SDK's network task: no ad server here, so a task sends nothing and reports a network error.
package com.ixridor.sdk.network.network;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public abstract class NetworkTask<T> {

    private final NetworkRequest request;
    private ErrorListener errorListener;
    private boolean cancelled;

    public NetworkTask(NetworkRequest.Method method, String url, Class<T> entityClass) {
        request = new NetworkRequest(method, url);
    }

    /**
     * Unlike a real request, nothing leaves the device. The error is posted to the main thread and
     * dropped if the task is cancelled first or no listener is set.
     */
    public void execute() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled && errorListener != null) {
                    errorListener.onError(NetworkTask.this, new NetworkError(NetworkError.Type.NETWORK, 0,
                            "No ad server: " + request.getUrl()));
                }
            }
        });
    }

    public void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
    }

    public void setSuccessListener(SuccessListener successListener) {
        // no request succeeds without an ad server
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public NetworkRequest getRequest() {
        return request;
    }

    protected NetworkResponse<T> createResponseWithError(NetworkError.Type type, int code, String message) {
        return new NetworkResponse<T>(new NetworkError(type, code, message));
    }

    protected NetworkResponse<T> handleResponse(HttpResponse response) throws IOException, AuthorizationError {
        return createResponseWithError(NetworkError.Type.SERVER, response.getStatusLine().getStatusCode(), "Unhandled response");
    }

    protected String getServerUrl() {
        return "";
    }

    protected void signRequest(HttpRequest request) throws AuthorizationError {
    }
}
