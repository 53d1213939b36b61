/*
 * Callback for an HTTP exchange: a network failure message, or status code and body.
 */
package com.dralelix.sdk.core;

public interface HttpResponseListener {
    void onNetworkError(String message);

    void onHttpResponse(int code, String body);
}
