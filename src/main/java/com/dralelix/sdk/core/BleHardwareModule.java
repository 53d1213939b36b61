/*
 * Supplies the link operations that BluetoothLEHardwareModule calls, delegating each to a
 * BleConnection created from the bound service's binder. onBound must run before any link call,
 * since connection is null until then. onBound also registers a receiver for the generic-error
 * broadcast. That receiver turns each Error in the intent into a listener error with code 4,
 * against the unit of the latest connect.
 */
package com.dralelix.sdk.core;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import java.util.List;

/**
 * Gino BLE transport: the handshake and data path of BluetoothLEHardwareModule over the link that
 * GinoLEService (GattClient, with bonding) gives through its BleConnection. A bonding failure is
 * reported as a bonding error (code 4).
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BleHardwareModule extends BluetoothLEHardwareModule {

    private BleConnection connection;
    /**
     * the unit of the last connect, the one a bonding failure concerns
     */
    private DQUnit unit;

    private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Error error = (Error) intent.getSerializableExtra("com.dralelix.sdk.EXTRA_DATA");
            // unit is null when the error arrives before any connect.
            listener.onError(BleHardwareModule.this, unit, new DqError(4, error.getMessage()));
        }
    };

    @Override
    public synchronized boolean connect(DQUnit unit) {
        // Stored before the parent connects, so an error raised during that connect already names
        // this unit.
        this.unit = unit;
        return super.connect(unit);
    }

    @Override
    Class<? extends Service> serviceClass() {
        return GinoLEService.class;
    }

    @Override
    void onBound(IBinder binder) {
        // The binder must implement BleConnection.Factory; anything else throws ClassCastException
        // here.
        this.connection = ((BleConnection.Factory) binder).create();
        Context context = this.connection.getApplicationContext();
        IntentFilter filter = new IntentFilter("com.dralelix.sdk.ACTION_GENERIC_ERROR");
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps broadcasts from other apps away from
        // this receiver. Older versions take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(errorReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(errorReceiver, filter);
        }
    }

    @Override
    boolean connectLink(BluetoothDevice bluetoothDevice) {
        return this.connection.connect(bluetoothDevice);
    }

    @Override
    void disconnectLink() {
        this.connection.disconnect();
    }

    @Override
    List<BluetoothGattService> linkServices() {
        return this.connection.getServices();
    }

    @Override
    boolean enableNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        return this.connection.setNotification(characteristic, enabled);
    }

    @Override
    boolean writeLink(BluetoothGattCharacteristic characteristic, byte[] value) {
        return this.connection.writeValue(characteristic, value);
    }
}
