package com.dralelix.sdk.core;

import org.apache.http.HttpResponse;

public interface HttpResponseListener {
    void onResponse(String key, HttpResponse response);

    void onResult(String key, String result);
}
