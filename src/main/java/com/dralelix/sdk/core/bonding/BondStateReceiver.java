/*
 * Turns system bond-state broadcasts for one tracked Bluetooth device into calls on a listener
 * that is held only through a weak reference. Call register first, then trackDevice. trackDevice
 * reports the current state at once or starts bonding, and the outcome of that bonding arrives
 * later through onReceive, which matches the broadcast's device by address. reset stops tracking,
 * so later broadcasts are ignored, and unregister detaches the receiver from the context.
 */
package com.dralelix.sdk.core.bonding;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dralelix.sdk.core.ResultCode;

import java.lang.ref.WeakReference;

public class BondStateReceiver extends BroadcastReceiver {
    /**
     * Weak, so this receiver does not keep the listener alive; each use checks get() for null
     * first.
     */
    WeakReference<BondListener> listener;
    /**
     * Set by trackDevice and cleared by reset; while it is null, onReceive ignores every
     * broadcast.
     */
    BluetoothDevice device;

    public interface BondListener {
        void onBonding(BluetoothDevice device);
        void onBonded(BluetoothDevice device);
        void onBondFailed(Error error);
    }

    public BondStateReceiver(BondListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(this, filter);
    }

    public void trackDevice(BluetoothDevice device) {
        this.device = device;
        // The listener may already be collected, as in onReceive; nothing is reported then.
        if(this.listener.get() == null) {
            return;
        }
        if(device.getBondState() == BluetoothDevice.BOND_BONDING) {
            this.listener.get().onBonding(this.device);
        }
        else if(device.getBondState() == BluetoothDevice.BOND_NONE) {
            // The result of this bonding attempt is not reported here; it arrives as broadcasts
            // through onReceive, which needs register to have run first.
            device.createBond();
        }
        else if(device.getBondState() == BluetoothDevice.BOND_BONDED) {
            this.listener.get().onBonded(this.device);
        }
    }

    public void unregister(Context context) {
        // The platform throws IllegalArgumentException if this receiver is not currently
        // registered with the context.
        context.unregisterReceiver(this);
    }

    public void reset() {
        this.device = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(this.device == null) {
            return;
        }
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // -1 matches no bond state, so a broadcast without these extras produces no callback.
        int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
        int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
        // Compared by address because the broadcast carries its own BluetoothDevice object, not
        // the tracked one.
        if(!this.device.getAddress().equals(device.getAddress())) {
            return;
        }
        if(this.listener.get() == null) {
            return;
        }

        if(bondState == BluetoothDevice.BOND_BONDED) {
            Log.d("BleBondingHelper", "device just bonded");
            this.listener.get().onBonded(device);
        } else if(bondState == BluetoothDevice.BOND_BONDING) {
            this.listener.get().onBonding(device);
            Log.d("BleBondingHelper", "device not bonded yet, ... bonding");
        } else if(bondState == BluetoothDevice.BOND_NONE && previousBondState == BluetoothDevice.BOND_BONDING) {
            // Only a bonding attempt that ended without a bond failed; a removed bond is no failure.
            // Defaults to 0 when the broadcast carries no reason.
            int reason = intent.getIntExtra("android.bluetooth.device.extra.REASON", 0);
            ResultCode resultCode = ResultCode.fromCode(reason);
            Log.d("BleBondingHelper", "device did not bond,  reason: " + resultCode);
            Error e = new Error(resultCode.toString());
            this.listener.get().onBondFailed(e);
        }
    }
}
