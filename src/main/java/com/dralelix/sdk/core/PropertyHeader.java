/*
 * Pairs a property's JSON description with the DQV2Channel built from its "type", "id" and
 * "endian" fields.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class PropertyHeader
{
    private static final String TAG = "DQV2PropertyChannel";
    JSONObject json;
    DQV2Channel channel;

    PropertyHeader(DQV2Channel channel, JSONObject json)
    {
        this.channel = channel;
        this.json = json;
    }

    static PropertyHeader parse(JSONObject jsonObj)
    {
        if (jsonObj == null) {
            return null;
        }
        int type = -1;
        int id = -1;
        int endian = -1;
        // The keys are read in order, and the first missing or non-integer one ends the try. That
        // key and every later one stay -1, and the channel is still requested with those values.
        try {
            type = jsonObj.getInt("type");
            id = jsonObj.getInt("id");
            endian = jsonObj.getInt("endian");
        } catch (JSONException e) {
            Logger.warn(TAG, e.getMessage());
        }
        DQV2Channel v2Channel = DQV2Channel.create(id, type, endian, null);
        if (v2Channel == null) {
            return null;
        }
        return new PropertyHeader(v2Channel, jsonObj);
    }
}
