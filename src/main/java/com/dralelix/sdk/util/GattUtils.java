/*
 * Calls BluetoothGatt's hidden refresh method through reflection and logs failures instead of
 * throwing them.
 */
package com.dralelix.sdk.util;

import android.bluetooth.BluetoothGatt;

/**
 * GATT helpers.
 */
public final class GattUtils {

    private GattUtils() {
    }

    /**
     * Clears the device's cached services through the hidden BluetoothGatt.refresh(), so the next
     * connection discovers them anew.
     */
    public static void refresh(BluetoothGatt gatt) {
        try {
            // getMethod finds only public methods, and refresh's boolean result is ignored; an
            // exception inside refresh arrives as InvocationTargetException and is caught and
            // logged too.
            BluetoothGatt.class.getMethod("refresh").invoke(gatt);
        } catch (ReflectiveOperationException e) {
            Logger.warn("GattUtils", "GATT cache refresh failed", e);
        }
    }
}
