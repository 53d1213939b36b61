/*
 * Scanning is handed to a private Delegate; the default one starts the default adapter's LE
 * scanner with a ScanCallback. Each result with a scan record goes to a BleDiscoverer, which
 * reports devices back to this adapter as its DeviceListener. onDeviceFound and onFailure pass
 * those reports on to ChannelBase's listener. A failed scan or a missing adapter or scanner
 * becomes an onFailure error.
 */
package com.dralelix.sdk.core;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;

import android.bluetooth.le.ScanCallback;

/**
 * runs the BLE scan and forwards failures and found devices to the listener given to ChannelBase;
 * its id is always ModuleLoader.DEFAULT_ID (the BLUETOOTH_LE channel)
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class HardwareModuleAdapter extends ChannelBase implements DeviceListener {
    public static int instanceCount;

    private Delegate delegate;

    HardwareModuleAdapter(DeviceListener objectAsListener, DraleLixMarker objectAsWatcher) {
        super(objectAsListener);
        this.delegate = new DefaultDelegate();
    }

    @Override
    public Integer getId() {
        return ModuleLoader.DEFAULT_ID;
    }

    /**
     * Starts the delegate's LE scan.
     */
    @Override
    public void start(Context context) {
        // getDefaultAdapter may return null on a device without Bluetooth, and the delegate
        // reports that as a failure.
        this.delegate.start(BluetoothAdapter.getDefaultAdapter());
    }

    @Override
    public void onFailure(DqError taskError) {
        listener.onFailure(taskError);
    }

    @Override
    public void onDeviceFound(String name, UnitHandle hardwareId) {
        listener.onDeviceFound(name,hardwareId);
    }

    private interface Delegate {
        void start(BluetoothAdapter bluetoothAdapter);
    }

    /**
     * the default delegate scans with a ScanCallback and parses each advert as BleDiscoverer does,
     * reporting to this adapter
     */
    private class DefaultDelegate implements Delegate {
        private ScanCallback scanCallback;
        /**
         * Parses adverts with this adapter as its listener, so found devices come back through
         * onDeviceFound.
         */
        private final BleDiscoverer adverts = new BleDiscoverer(HardwareModuleAdapter.this);

        private DefaultDelegate() {
            this.scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // Results without a scan record are skipped.
                    if (result.getScanRecord() != null) {
                        adverts.onAdvert(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // The ScanCallback error code is added to the message of a DqError without a
                    // numeric code.
                    onFailure(new DqError("BLE scan failed: " + errorCode));
                }
            };
        }

        @Override
        public void start(BluetoothAdapter bluetoothAdapter) {
            // getBluetoothLeScanner returns null while Bluetooth is off, and both cases report
            // error code 2.
            if (bluetoothAdapter == null || bluetoothAdapter.getBluetoothLeScanner() == null) {
                onFailure(new DqError(2, "Bluetooth LE"));
                return;
            }
            bluetoothAdapter.getBluetoothLeScanner().startScan(this.scanCallback);
        }
    }
}
