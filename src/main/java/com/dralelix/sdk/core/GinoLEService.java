/*
 * Android bound service that holds one BLE GATT client for one device at a time and hands itself
 * out as the BleConnection through LocalBinder. connect() sets up the Bluetooth adapter on first
 * use, reuses the client when the device matches or replaces it, and has the bond receiver track
 * the device. gatt.connect() itself is called from onBonded. Bond failures are broadcast as a
 * generic error intent and end in disconnect(), while serial-characteristic values are broadcast
 * as data intents. deviceAddress and gatt change only inside synchronized methods, and close()
 * drops both so the next connect() builds a new client.
 */
package com.dralelix.sdk.core;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.dralelix.sdk.core.bonding.BondStateReceiver;

import com.dralelix.sdk.util.Logger;

import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2) public class GinoLEService extends Service implements BleConnection, BondStateReceiver.BondListener{
    static String TAG = "GinoLEService";

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set together with gatt in connect() and cleared together with it in close(), so the two are
     * either both null or both describe the same device.
     */
    private String deviceAddress;
    private GattClient gatt;
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;

    private BondStateReceiver bondManager;

    private final IBinder binder = new LocalBinder();

    /**
     * True only when an address is stored, the device has that address and the current client was
     * created for it too; any mismatch makes connect() build a new client.
     */
    private boolean isGattFor(BluetoothDevice device){
        if(deviceAddress!=null){
            if(device.getAddress().equals(deviceAddress)){
                if(gatt!=null && gatt.getAddress().equals(deviceAddress)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false without throwing when no context is available (either failure type), the
     * device lacks Bluetooth LE, the manager or adapter cannot be obtained, or Bluetooth is off.
     * The manager is cached across calls, while the adapter is fetched again on each call.
     */
    private boolean initialize() {
        Context ctx;
        try {
            ctx = CoreRegistry.MAIN_INSTANCE.getContext();
        } catch (Error error) {
            error.printStackTrace();
            return false;
        } catch (ContextUnavailableException e) {
            e.printStackTrace();
            return false;
        }
        if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Logger.error(TAG, "Bluetooth LE not supported.");
            return false;
        }

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Logger.error(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Logger.error(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }else if(!bluetoothAdapter.isEnabled()){
            Logger.error(TAG, "Bluetooth not enabled.");
            return false;
        }

        return true;
    }

    // Broadcasts the value of the data characteristic.
    @Override public void broadcastCharacteristic(String action, BluetoothGattCharacteristic characteristic) {
        final Intent intent;
        // Only the serial characteristic, matched case-insensitively by UUID string, produces a
        // broadcast; values of any other characteristic are dropped.
        if(characteristic.getUuid().toString().equalsIgnoreCase(BleUuids.uuidSerial)){
            intent = new Intent("com.dralelix.sdk.ACTION_DATA_AVAILABLE");

            final byte[] data = characteristic.getValue();
            intent.putExtra("com.dralelix.sdk.EXTRA_DATA", data);
        }else intent = null;

        if (intent != null)
            sendBroadcast(intent);
    }

    /**
     * Lets a bound client obtain the running service itself as its BleConnection; every create()
     * returns that same instance.
     */
    public class LocalBinder extends Binder implements BleConnection.Factory{
        @Override public BleConnection create() {
            return GinoLEService.this;
        }
    }

    @Override public boolean setNotification(BluetoothGattCharacteristic ch, boolean on) {
        // Returns false until connect() has set up the adapter and created a client.
        if (bluetoothAdapter == null || gatt == null) {
            Logger.verbose(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        return gatt.setNotification(ch, on);
    }

    /**
     * Releases the client and forgets its address, so isGattFor fails and the next connect()
     * creates a new client; a second call does nothing.
     */
    @Override public synchronized void close(){
        if(gatt==null) return;

        gatt.close();
        deviceAddress = null;
        gatt = null;
    }

    @Override public boolean writeValue(BluetoothGattCharacteristic characteristic, byte[] data) {
        return gatt.enqueueWrite(characteristic, data);
    }

    @Override public List<BluetoothGattService> getServices() {
        // Returns null, not an empty list, when there is no client.
        if(gatt==null) return null;
        return gatt.getServices();
    }

    @Override public ConnectionState getState() {
        return connectionState;
    }

    @Override public void onBonded(BluetoothDevice device) {
        // after close() there is no client left to connect
        if(gatt!=null && gatt.connect()) {
            // Only the state change takes the lock; the gatt.connect() call above runs outside the
            // monitor.
            synchronized (this) {
                Log.d(TAG, "Bonded: " + device);
                setConnectionState(ConnectionState.CONNECTING);
            }
        }
    }

    @Override public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The bond receiver lives as long as the service: registered here, and unregistered in
     * onDestroy before the client is closed.
     */
    @Override public void onCreate() {
        super.onCreate();
        bondManager = new BondStateReceiver(this);
        bondManager.register(this);
    }

    @Override public void onBonding(BluetoothDevice device) {
        Log.d(TAG, "Bonding device: " + device);
    }

    @Override public synchronized void setConnectionState(ConnectionState state) {
        this.connectionState = state;
    }

    @Override public void onDestroy() {
        bondManager.unregister(this);
        close();
        super.onDestroy();
    }

    @Override public void onBondFailed(Error e) {
        Log.d(TAG, "Bonding error: " + e);

        final Intent intent = new Intent("com.dralelix.sdk.ACTION_GENERIC_ERROR");
        // The Error travels as a Serializable extra under the same key used for characteristic
        // data; receivers tell the two apart only by the action.
        intent.putExtra("com.dralelix.sdk.EXTRA_DATA", e);
        sendBroadcast(intent);
        disconnect();
    }

    @Override public synchronized boolean connect(final BluetoothDevice device) {
        // initialize() runs only while no adapter is held; once it has succeeded, later calls skip
        // all its checks, including whether Bluetooth is enabled.
        if (bluetoothAdapter == null && !initialize()) {
            return false;
        }
        // A null device or address returns false; a valid device returns true as soon as a client
        // is ready, before any link exists.
        if (device != null && device.getAddress() != null) {
            if(isGattFor(device)) {
                Logger.debug(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            }else {
                Logger.debug(TAG, "Trying to create a new connection.");
                // the client of another device is closed, not left open
                if(gatt!=null) gatt.close();
                deviceAddress = device.getAddress();
                gatt = new GattClient(device, this);
            }
            // Tracked on every accepted call, whether the client was reused or newly built.
            bondManager.trackDevice(device);
            return true;
        }

        Logger.verbose(TAG, "BluetoothAdapter not initialized or wrong devices.");
        return false;
    }

    @Override public synchronized void disconnect() {
        Logger.verbose(TAG, "Will disconnectDevice");
        if (bluetoothAdapter == null || gatt==null) {
            Logger.verbose(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // The bond receiver is reset before the link is dropped; the client object is kept, so a
        // later connect() to the same device reuses it.
        bondManager.reset();
        gatt.disconnect();
    }

    /**
     * Sends an intent carrying only the action, with no extras.
     */
    @Override public void broadcastAction(String action) {
        sendBroadcast(new Intent(action));
    }
}
