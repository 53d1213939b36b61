/*
 * Abstracts one Bluetooth GATT link: connecting to a device, tracking its ConnectionState, listing
 * discovered services, enabling notifications, writing characteristic values, and broadcasting
 * actions or characteristic updates through an application Context.
 */
package com.dralelix.sdk.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.List;

public interface BleConnection
{
    enum ConnectionState
    {
        DISCONNECTED, CONNECTING, CONNECTED, SERVICE_DISCOVERED
    }

    boolean connect(BluetoothDevice dev);

    void broadcastCharacteristic(String action, BluetoothGattCharacteristic characteristic);

    List<BluetoothGattService> getServices();

    void close();

    void disconnect();

    boolean setNotification(BluetoothGattCharacteristic characteristic, boolean enable);

    /**
     * Lets callers obtain new BleConnection instances without naming an implementation class.
     */
    interface Factory
    {
        BleConnection create();
    }

    ConnectionState getState();

    boolean writeValue(BluetoothGattCharacteristic characteristic, byte[] value);

    void setConnectionState(ConnectionState state);

    void broadcastAction(String action);

    Context getApplicationContext();
}
