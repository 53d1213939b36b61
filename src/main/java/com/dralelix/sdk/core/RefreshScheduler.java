/*
 * Runs the two configuration-server lookups a unit needs: scheduleRequest maps a serial to its
 * object and module ids, and requestObjectInfo fills an already registered DqObject. Both build an
 * authorized GET from the current server URL and AuthToken, run it with
 * RemoteRequest.executeAsync, and turn each reply into at most one ObjectRequestListener call.
 * Only scheduleRequest remembers what it has asked for; requestObjectInfo sends a request on every
 * call.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.Logger;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Asks the configuration server which object, hardware modules and driver modules a unit uses
 * (GET &lt;server url&gt;units/&lt;serial&gt;) and the information of an object
 * (GET &lt;server url&gt;objects/&lt;objectId&gt;). Answers go to CoreLogic through
 * ObjectRequestListener, on the request's own thread.
 */
enum RefreshScheduler {
    MAIN_INSTANCE;

    private static final String TAG = "RefreshScheduler";

    /**
     * Fixed to CoreLogic.MAIN_INSTANCE when the enum constant is created.
     */
    private final ObjectRequestListener listener = CoreLogic.MAIN_INSTANCE;

    /**
     * Serials whose lookup is running or has been answered. A unit is reported on every advert,
     * so only the first report asks the server; a network error lets the next report ask again.
     */
    private final Set<String> requested = ConcurrentHashMap.newKeySet();

    /**
     * Looks the unit up. The reply is {"serialNumber", "objectId", "hwModules": [int...],
     * "driverModules": [int...]}, in the usual statusCode envelope.
     */
    void scheduleRequest(final String serial) {
        // add returns false when the serial is already present. Server errors and unreadable
        // replies leave it in the set, so only a network error allows another request.
        if (!requested.add(serial))
            return;

        HttpGet request = new HttpGet(CoreRegistry.MAIN_INSTANCE.getServerUrl() + "units/" + serial);
        // The token is read on every call, so a new token applies to later requests.
        request.setHeader("Authorization", AuthToken.MAIN_INSTANCE.getAuthorization());
        new RemoteRequest(request, new HttpResponseListener() {
            @Override
            public void onHttpResponse(int code, String body) {
                // Code 0 follows a network error that onNetworkError has already reported.
                if (code == 0)
                    return;
                // A 200 reply takes its status from the body's envelope, while any other HTTP code
                // is used as it is, e.g. 503 becomes DqError 503.
                int status = (code == 200) ? ConfigJsonParser.checkStatusCode(body) : code;
                if (status != 200) {
                    listener.onRequestError(serial, new DqError(status, "Unit lookup for " + serial));
                    return;
                }
                try {
                    JSONObject json = new JSONObject(body);
                    // A missing objectId throws JSONException and goes to the error path; missing
                    // module arrays become empty lists.
                    listener.onRequestResult(serial, json.getString("objectId"),
                            toIntList(json.optJSONArray("hwModules")), toIntList(json.optJSONArray("driverModules")));
                } catch (JSONException e) {
                    Logger.error(TAG, "Invalid unit lookup reply for {}: {}", serial, e.getMessage());
                    listener.onRequestError(serial, new DqError(e.getMessage()));
                }
            }

            @Override
            public void onNetworkError(String message) {
                requested.remove(serial);
                listener.onRequestError(serial, new DqError(1, message));
            }
        }).executeAsync();
    }

    /**
     * Asks for the object's information and fills the registered object with it.
     */
    void requestObjectInfo(final String objectId) {
        HttpGet request = new HttpGet(CoreRegistry.MAIN_INSTANCE.getServerUrl() + "objects/" + objectId);
        request.setHeader("Authorization", AuthToken.MAIN_INSTANCE.getAuthorization());
        new RemoteRequest(request, new HttpResponseListener() {
            @Override
            public void onHttpResponse(int code, String body) {
                if (code == 0)
                    return;
                // The object must be registered before the reply arrives; otherwise the reply is
                // dropped and the listener is not called.
                DqObject obj = CoreRegistry.MAIN_INSTANCE.getObject(objectId);
                if (obj == null) {
                    Logger.warn(TAG, "Received info for nonexistant DQObject ({})", objectId);
                    return;
                }
                int status = (code == 200) ? ConfigJsonParser.checkStatusCode(body) : code;
                if (status == 200 && ConfigJsonParser.parseObjectInfo(obj, body)) {
                    listener.onObjectReady(obj);
                } else {
                    // A 200 reply that does not parse is a generic error.
                    listener.onRequestError(objectId, new DqError(status == 200 ? Integer.MAX_VALUE : status, "Object info for " + objectId));
                }
            }

            @Override
            public void onNetworkError(String message) {
                // Network errors are reported with code 1; no state is kept, so the next call
                // simply asks again.
                listener.onRequestError(objectId, new DqError(1, message));
            }
        }).executeAsync();
    }

    private static List<Integer> toIntList(JSONArray array) throws JSONException {
        List<Integer> ids = new ArrayList<>();
        // A null array gives an empty list; a non-integer element throws JSONException, which the
        // caller turns into onRequestError.
        if (array != null) {
            for (int i = 0; i < array.length(); i++)
                ids.add(array.getInt(i));
        }
        return ids;
    }
}
