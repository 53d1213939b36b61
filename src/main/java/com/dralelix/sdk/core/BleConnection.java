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

    void writeCharacteristic(String srvUuid, BluetoothGattCharacteristic characteristics);

    List<BluetoothGattService> getServices();

    void close();

    void disconnect();

    boolean setNotification(BluetoothGattCharacteristic characteristics, boolean flush);

    interface Factory
    {
        BleConnection create();
    }

    ConnectionState getState();

    boolean writeValue(BluetoothGattCharacteristic characteristics, byte[] value);

    void setConnectionState(ConnectionState connecting);

    void setAddress(String address);

    Context getApplicationContext();
}
