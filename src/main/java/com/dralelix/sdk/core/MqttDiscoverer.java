package com.dralelix.sdk.core;

import com.dralelix.sdk.util.Logger;

import android.content.Context;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns an HTTP response holding a JSON array into one device-found callback per element.
 */
class MqttDiscoverer extends ChannelBase implements HttpResponseListener {

    MqttDiscoverer(DeviceListener listener) {
        super(listener);
    }

    /**
     * Asks the configuration server for the MQTT units (GET &lt;server url&gt;units/mqtt).
     */
    @Override
    public void start(Context context) {
        HttpGet request = new HttpGet(CoreRegistry.MAIN_INSTANCE.getServerUrl() + "units/mqtt");
        request.setHeader("Authorization", AuthToken.MAIN_INSTANCE.getAuthorization());
        new RemoteRequest(request, this).executeAsync();
    }

    /**
     * A network error is followed by a response with code 0 and an empty body, which is skipped below.
     */
    @Override
    public void onNetworkError(String message) {
        Logger.warn("MqttDiscoverer", message);
        listener.onFailure(new DqError(message));
    }

    @Override
    public void onHttpResponse(int code, String body) {
        // Code 0 follows a network error that onNetworkError has already reported.
        if (code == 0)
            return;
        try {
            JSONArray array = new JSONArray(body);
            Logger.info("MqttDiscoverer", body);

            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // A missing serialNumber makes getString throw, which ends the loop through the
                // catch. Devices already reported stay reported.
                String serialNumber = json.getString("serialNumber");
                if (serialNumber != null) {
                    listener.onDeviceFound(serialNumber, new SerialHardwareId(serialNumber));
                }
            }
        } catch (Exception e) {
            // Some exceptions carry no message, so toString keeps the failure text non-null.
            String message = e.getMessage() == null
                    ? e.toString() : e.getMessage();
            Logger.warn("MqttDiscoverer", message);
            listener.onFailure(new DqError(Integer.MAX_VALUE, message));
        }
    }

    @Override
    public Integer getId() {
        return 3;
    }
}
