package com.dralelix.sdk.core;

import com.dralelix.sdk.util.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns an HTTP response holding a JSON array into one device-found callback per element.
 */
class MqttDiscoverer extends ChannelBase implements HttpResponseListener {

    MqttDiscoverer(DeviceListener context) {
        super(context);

        TransportType linkInfo = TransportType.Mqtt;
    }

    @Override
    public void onResult(String id, String info) {
    }

    @Override
    public void onResponse(String id, HttpResponse response) {
        try {
            String responseText = EntityUtils.toString(response.getEntity());
            JSONArray array = new JSONArray(responseText);
            Logger.info("MqttDiscoverer", responseText);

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
