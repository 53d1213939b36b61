/*
 * Finds nearby classic Bluetooth devices and reports those whose name is 20 characters long and
 * starts with "DQIO" to the DeviceListener, passing the last 16 characters of the name and a
 * BluetoothDeviceConnection built from the device. start registers the broadcast receiver for
 * found-device intents and then starts discovery on the default adapter. Every failure reaches the
 * listener through onFailure instead of being thrown.
 */
package com.dralelix.sdk.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class BluetoothDiscoverer extends ChannelBase {

    private final BroadcastReceiver receiver;
    private final BluetoothAdapter adapter;

    BluetoothDiscoverer(final DeviceListener listener) {
        super(listener);
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                IllegalStateException re;
                try {
                    String action = intent.getAction();
                    // c stays 65535 unless the action is the found-device action, and any other
                    // action falls through to the unsupported-action failure below. A null action
                    // throws inside the try and is reported as the generic failure.
                    char c = 65535;
                    if (action.hashCode() == 1167529923 && action.equals("android.bluetooth.device.action.FOUND")) {
                        c = 0;
                    }
                    if (c == 0) {
                        BluetoothDevice btDev = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                        // Devices with no name or any other name are ignored silently. For
                        // example, a 20-character name of "DQIO" plus 16 characters yields that
                        // 16-character identifier from substring(4).
                        if (btDev != null && btDev.getName() != null && btDev.getName().startsWith("DQIO") && btDev.getName().length() == 20) {
                            try {
                                BluetoothDiscoverer.this.listener.onDeviceFound(btDev.getName().substring(4), new BluetoothDeviceConnection(btDev));
                            } catch (Exception e) {
                                BluetoothDiscoverer.this.listener.onFailure(new DqError(e.getMessage()));
                            }
                            return;
                        }
                        return;
                    }
                    BluetoothDiscoverer.this.listener.onFailure(new DqError(2, "Bluetooth discoverer received an action it can't handle!"));
                    return;
                } catch (IllegalStateException e) {
                    re = e;
                } catch (Exception e) {
                    BluetoothDiscoverer.this.listener.onFailure(new DqError("Fatal exception"));
                    return;
                }
                BluetoothDiscoverer.this.listener.onFailure(new DqError(re.getMessage()));
            }
        };
        // This can be null on hardware without Bluetooth, and start checks for that before using
        // it.
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Registers the receiver for found devices and starts a classic discovery.
     */
    @Override
    public void start(Context context) {
        if (this.adapter == null) {
            this.listener.onFailure(new DqError(2, "Bluetooth"));
            return;
        }
        context.registerReceiver(this.receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        // The receiver is already registered at this point, so it stays registered when discovery
        // fails to start.
        if (!this.adapter.startDiscovery()) {
            this.listener.onFailure(new DqError("Bluetooth discovery could not be started"));
        }
    }

    @Override
    public Integer getId() {
        return 2;
    }
}
