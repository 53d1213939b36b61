/*
 * Wraps an Android BluetoothDevice as a UnitHandle and adds nothing else.
 */
package com.dralelix.sdk.core;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceConnection extends UnitHandle {
    public BluetoothDeviceConnection(BluetoothDevice device) {
        super(device);
    }
}
