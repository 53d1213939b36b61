/*
 * Wraps a BluetoothDevice as a UnitHandle, so BLE connects can find it among a unit's handles.
 */
package com.dralelix.sdk.core;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceTarget extends UnitHandle {
    public BluetoothDeviceTarget(BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice);
    }
}
