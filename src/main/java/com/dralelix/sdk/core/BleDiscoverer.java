/*
 * Recognises the SDK's devices in Bluetooth LE advertisement records and reports each one to the
 * DeviceListener as a serial number paired with a BluetoothDeviceTarget. Records arrive through
 * onAdvert, which forwards them to the private LeScanner. On Android below API 18 no scanner is
 * created and adverts are dropped. Matching checks fixed byte positions and a four-character tag,
 * then reverses sixteen bytes into the serial string.
 */
package com.dralelix.sdk.core;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import com.dralelix.sdk.util.Logger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BleDiscoverer extends ChannelBase
{
    private interface Scanner
    {
        void onAdvert(BluetoothDevice device, int rssi, byte[] scanRecord);
    }

    private Scanner scanner;

    BleDiscoverer(DeviceListener listener)
    {
        super(listener);
        // LeScanner relies on BluetoothAdapter.LeScanCallback, so it is only built when the
        // running API is at least 18. Otherwise scanner stays null, which onAdvert checks before
        // forwarding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            scanner = new LeScanner();
        }
        else {
            Logger.warn("BLEDiscoverer", "Will not use BLE since Android API < 18");
            scanner = null;
        }
    }

    @Override
    public Integer getId()
    {
        return ModuleLoader.DEFAULT_ID;
    }

    /**
     * Parses one advert found by another scanner (HardwareModuleAdapter) as this scan would.
     */
    void onAdvert(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        if (scanner != null) {
            scanner.onAdvert(device, rssi, scanRecord);
        }
    }

    /**
     * Scan callback that looks for devices advertising the "DQIO" tag followed
     * by their serial number and reports each one found to the listener.
     */
    private class LeScanner implements Scanner
    {
        private BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback()
        {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
            {
                // fixed advertisement layout: tag at offset 5, reversed 16-byte serial at offset 13
                if (scanRecord == null || scanRecord.length <= 30) {
                    return;
                }
                if (scanRecord[4] == 9 &&
                        (scanRecord[10] & 0xFF) == 255 &&
                        scanRecord[30] == 6) {
                    String deviceName = new String(scanRecord, 5, 4);
                    if (!deviceName.equals("DQIO")) {
                        return;
                    }
                    // reverse serial number
                    byte[] serialNumberBytes = new byte[16];
                    System.arraycopy(scanRecord, 13, serialNumberBytes, 0, serialNumberBytes.length);
                    for (int i = 0; i < 8; i++) {
                        byte tmp = serialNumberBytes[i];
                        serialNumberBytes[i] = serialNumberBytes[15-i];
                        serialNumberBytes[15-i] = tmp;
                    }
                    String serialNumber = new String(serialNumberBytes, 0, serialNumberBytes.length);
                    Logger.debug("BLEDiscoverer", "BLEDiscovery - found new device with serial: " + serialNumber);
                    listener.onDeviceFound(serialNumber, new BluetoothDeviceTarget(device));
                }
            }
        };

        @Override
        public void onAdvert(BluetoothDevice device, int rssi, byte[] scanRecord)
        {
            callback.onLeScan(device, rssi, scanRecord);
        }
    }
}
