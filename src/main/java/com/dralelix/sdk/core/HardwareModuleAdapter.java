package com.dralelix.sdk.core;

import android.annotation.TargetApi;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import android.bluetooth.le.ScanCallback;

/**
 * forwards failures and found devices to the listener given to ChannelBase; its id is always
 * BLUETOOTH_LE
 */
@TargetApi(18)
class HardwareModuleAdapter extends ChannelBase implements DeviceListener {
    public static int instanceCount;

    private Delegate delegate;

    HardwareModuleAdapter(DeviceListener objectAsListener, DraleLixMarker objectAsWatcher) {
        super(objectAsListener);
        TransportType type = TransportType.Bluetooth_LE;
        new ConcurrentHashMap<>();
        new HashSet<>();
        new WeakReference<>(objectAsWatcher);
        this.delegate = new DefaultDelegate();
    }

    @Override
    public Integer getId() {
        return ModuleLoader.DEFAULT_ID;
    }

    @Override
    public void onFailure(DqError taskError) {
        listener.onFailure(taskError);
    }

    @Override
    public void onDeviceFound(String name, UnitHandle hardwareId) {
        listener.onDeviceFound(name,hardwareId);
    }

    private interface Delegate {}

    /**
     * the default delegate only holds an anonymous subclass of ScanCallback
     */
    private class DefaultDelegate implements Delegate {
        private ScanCallback adapter;

        private DefaultDelegate() {
            this.adapter = new ScanCallback() {};
        }
    }
}
