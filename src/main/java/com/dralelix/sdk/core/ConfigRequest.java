/*
 * Fetches one unit's configuration from the server asynchronously and routes the outcome, success
 * or failure, to the owning SessionListener.
 */
package com.dralelix.sdk.core;

import org.apache.http.client.methods.HttpGet;

/**
 * Asks the configuration server for one unit's configuration (GET
 * &lt;server url&gt;units/&lt;serial&gt;/configuration). A 200 reply goes to the owner's onStatus as the
 * JSON text; any other reply, or a network error, goes to its onError. The owner caches what it
 * can parse under "DQObject-" plus the serial.
 */
class ConfigRequest implements HttpResponseListener {

    private final DQUnit unit;
    private final SessionListener owner;

    ConfigRequest(DQUnit unit, SessionListener owner) {
        this.unit = unit;
        this.owner = owner;
    }

    /**
     * Runs on its own thread, so the answer comes later on that thread.
     */
    void execute() {
        // The path is appended directly, so the server URL must end with a slash.
        HttpGet request = new HttpGet(CoreRegistry.MAIN_INSTANCE.getServerUrl() + "units/" + unit.unitId + "/configuration");
        // The authorization is read at execute time, so each request carries the value current at
        // that moment.
        request.setHeader("Authorization", AuthToken.MAIN_INSTANCE.getAuthorization());
        new RemoteRequest(request, this).executeAsync();
    }

    @Override
    public void onHttpResponse(int code, String body) {
        // Code 0 follows a network error that onNetworkError has already reported.
        if (code == 200) {
            owner.onStatus(unit, body);
        } else if (code != 0) {
            owner.onError(unit, new DqError(code, body));
        }
    }

    @Override
    public void onNetworkError(String message) {
        // A network error has no status code, so the DqError carries only the message.
        owner.onError(unit, new DqError(message));
    }
}
