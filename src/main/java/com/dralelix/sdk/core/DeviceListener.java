/*
 * Receives each discovered device with its id and handle, or a discovery error.
 */
package com.dralelix.sdk.core;

public interface DeviceListener {

    void onDeviceFound(String deviceId, UnitHandle handle);

    void onFailure(DqError error);

}
