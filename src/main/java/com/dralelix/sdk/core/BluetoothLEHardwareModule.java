/*
 * Connects one DQUnit at a time over Bluetooth LE through a bound service, runs a
 * challenge-response handshake, then passes the unit's data to the listener. connect() records the
 * device and pendingUnit, then either binds the service or reuses a bound one and starts the GATT
 * link. Broadcasts from the service drive the rest: onServicesDiscovered turns on notifications
 * and keeps the write characteristic, and onGattDataReceived collects the challenge, sends the
 * answer and waits for the ack before moving pendingUnit to connectedUnit. The handshake state is
 * guarded by this instance's monitor, and authTimeout runs on a private HandlerThread. Link calls
 * go through overridable methods, so a subclass can bind another service and keep this data path.
 */
package com.dralelix.sdk.core;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.dralelix.sdk.util.ByteUtils;
import com.dralelix.sdk.util.Logger;
import com.dralelix.sdk.util.HexUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BluetoothLEHardwareModule extends HardwareModule {

    /**
     * The device from the unit's BluetoothDeviceTarget handle; onServiceConnected reads it to
     * start the link once binding completes.
     */
    private BluetoothDevice device;
    /**
     * Handshake flags: challengeAccepted turns true once the answer is written, authenticated once
     * the ack is seen; onGattDisconnected resets both.
     */
    private boolean authenticated;
    private boolean challengeAccepted;
    /**
     * Holds challenge bytes across notifications until at least 128 have arrived; it is replaced
     * by a new Vector on each connect() and after each handshake step.
     */
    Vector<Byte> receivedBytes;
    /**
     * Static, so every instance of this class shares one bound flag; only the serviceConnection
     * callbacks change it.
     */
    private static boolean bound;
    /**
     * Null until onBound runs; every link method dereferences it, so they may only be called while
     * the service is bound.
     */
    private BluetoothLEService service;

    private TransportType type;

    /**
     * Set by onServicesDiscovered; sendToDevice returns false while it is still null.
     */
    private BluetoothGattCharacteristic writeCharacteristic;

    /**
     * The unit whose connection is in progress: it becomes connectedUnit on the ack and is cleared
     * on a handshake failure or by authTimeout.
     */
    private DQUnit pendingUnit;
    private DQUnit connectedUnit;
    /**
     * The handler's looper belongs to mHandlerThread and is used only to post and cancel
     * authTimeout.
     */
    private Handler mHandler;
    private HandlerThread mHandlerThread;

    BluetoothLEHardwareModule() {
        this.type = TransportType.Bluetooth_LE;
        this.service = null;
        this.device = null;
        this.pendingUnit = null;
        this.connectedUnit = null;
        this.writeCharacteristic = null;
        this.authenticated = false;
        this.challengeAccepted = false;
        this.receivedBytes = new Vector<Byte>();
        // The thread must be started before getLooper() can return its looper to the Handler
        // below.
        this.mHandlerThread = new HandlerThread("com,dralelix.sdk.core.BluetoothLEHardwareModule.mHandlerThread");
        this.mHandlerThread.start();
        this.mHandler = new Handler(mHandlerThread.getLooper());
    }

    private void onGattConnected() {
        Logger.debug("BluetoothLEHardwareModule", "gattConnected");
    }

    /**
     * Synchronized, so the handshake state cannot change in the middle of connect(),
     * onGattDisconnected or authTimeout, which use the same monitor.
     */
    private synchronized void onGattDataReceived(final byte[] data) {
        Logger.debug("BluetoothLEHardwareModule", "gattDataReceived");
        if (!this.authenticated) {
            if (!this.challengeAccepted) {
                // collect the challenge until 128 bytes have arrived, then answer it
                for (byte b : data) {
                    this.receivedBytes.add(b);
                }
                // Notifications of 100 and then 40 bytes give 140 bytes on the second call, which
                // is at least 128, so all 140 bytes go into the challenge, not just the first 128.
                if (this.receivedBytes.size() >= 128){
                    Object[] byteObjArray = this.receivedBytes.toArray();
                    int size = this.receivedBytes.size();
                    byte[] challenge = new byte[size];
                    // Unboxes the Byte objects into a primitive array for the splitter.
                    for (int i=0; i < this.receivedBytes.size(); i++) {
                        challenge[i] = (Byte) byteObjArray[i];
                    }
                    // The split must yield exactly three parts: element 0 is the answer written
                    // back, and elements 1 and 2 build the unit's AesCipher.
                    Vector split = (Vector) SharedPacketSplitter.SHARED.split(challenge);
                    if (split == null || split.size() != 3){
                        Logger.error("BluetoothLEHardwareModule",
                                "Authentication - compute password failed! bytes received (size {} ) {}",
                                size,
                                Arrays.toString(challenge));
                        // On a bad split the buffer is cleared, the error is reported for
                        // pendingUnit and pendingUnit is dropped, while challengeAccepted stays
                        // false.
                        this.receivedBytes = new Vector<Byte>();
                        listener.onError(this, this.pendingUnit, new DqError(Integer.MAX_VALUE, "Connection Failed"));
                        this.pendingUnit = null;
                        return;
                    }
                    byte[] tempAnswer = (byte[]) split.elementAt(0);
                    // When the answer part is null, the buffer is kept, so the next notification
                    // retries the split with a longer buffer.
                    if (tempAnswer != null){
                        this.receivedBytes = new Vector<Byte>();
                        // The answer is written before challengeAccepted is set; a failed write
                        // reports the error and drops pendingUnit.
                        if (!sendToDevice(tempAnswer)){
                            listener.onError(this, this.pendingUnit, new DqError(Integer.MAX_VALUE, "Connection Failed"));
                            this.pendingUnit = null;
                        } else {
                            this.challengeAccepted = true;
                            // The codec is attached to pendingUnit here because the ack branch
                            // needs it to check the next packets.
                            this.pendingUnit.codec = new AesCipher((byte[]) split.elementAt(1), (byte[]) split.elementAt(2));
                        }
                    }
                }
            } else {
                // after answering the challenge, wait for the unit's acknowledgement
                if (data != null && this.pendingUnit != null && this.pendingUnit.codec != null) {
                    // The ack is recognised by checking the data against pendingUnit's codec; any
                    // other data leaves the state unchanged.
                    if (SharedPacketSplitter.SHARED.accepts(data, this.pendingUnit.codec)) {
                        Logger.debug("BluetoothLEHardwareModule", "Auth ack received, Connected!");
                        // Cancelling the timeout keeps it from reporting an error and dropping the
                        // link that has just authenticated.
                        this.mHandler.removeCallbacks(this.authTimeout);
                        this.authenticated = true;
                        this.connectedUnit = this.pendingUnit;
                        this.pendingUnit = null;
                        listener.onConnected(this ,this.connectedUnit);
                    } else {
                        Logger.warn("BluetoothLEHardwareModule",
                                "Expecting auth ack, received \"{}\" instead",
                                HexUtils.toHex(data));
                    }
                }
            }
        } else {
            // Once authenticated, each notification is passed on unchanged with connectedUnit.
            listener.onDataReceived(this, this.connectedUnit, data);
        }
    }

    /**
     * synchronized like onGattDataReceived; the broadcast can come from the previous link after
     * connect() has set pendingUnit for the next one, so pendingUnit is left to its own outcome
     * (ack, failure or authTimeout)
     */
    private synchronized void onGattDisconnected() {
        // Clearing both flags makes the next link repeat the whole handshake; receivedBytes is not
        // cleared here, because connect() replaces it.
        Logger.debug("BluetoothLEHardwareModule", "gattDisconnected");
        this.authenticated = false;
        this.challengeAccepted = false;
        // onDisconnected is reported only when a unit had finished the handshake.
        if (this.connectedUnit != null) {
            listener.onDisconnected(this, this.connectedUnit);
        }
        this.connectedUnit = null;
    }

    /**
     * Only the service whose UUID string equals serviceUuid, ignoring case, is searched for the
     * notify and write characteristics.
     */
    private void onServicesDiscovered(List<BluetoothGattService> services) {
        Logger.debug("BluetoothLEHardwareModule", "gattServicesDiscovered");
        for (BluetoothGattService next : services) {
            Logger.debug("BluetoothLEHardwareModule", "Service UUID: {}", next.getUuid().toString());
            if (next.getUuid().toString().equalsIgnoreCase(BluetoothLEService.serviceUuid)) {
                List<BluetoothGattCharacteristic> characteristics = next.getCharacteristics();
                // enabled is never changed, so a matching notify characteristic always has
                // notifications turned on.
                boolean enabled = true;
                for (BluetoothGattCharacteristic nextCharacteristic : characteristics) {
                    Logger.debug(
                            "BluetoothLEHardwareModule",
                            "Characteristic UUID: {}",
                            nextCharacteristic.getUuid().toString());
                    if (nextCharacteristic.getUuid().toString().equalsIgnoreCase(BluetoothLEService.notifyCharacteristicUuid)) {
                        // a failure is reported with pendingUnit, and discovery goes on to look
                        // for the write characteristic
                        if (!this.enableNotification(nextCharacteristic, enabled)){
                            listener.onError(
                                    this,
                                    this.pendingUnit,
                                    new DqError(Integer.MAX_VALUE, "Unable to start notification")
                            );
                        }
                    }
                    if (nextCharacteristic.getUuid().toString().equalsIgnoreCase(BluetoothLEService.writeCharacteristicUuid)) {
                        // When several characteristics match, the last one seen is kept.
                        this.writeCharacteristic = nextCharacteristic;
                    }
                }
            }
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The flag and the service are set before the receiver is registered and the link is
            // started, because the link calls need the service.
            bound = true;
            BluetoothLEHardwareModule.this.onBound(service);

            try {
                // The receiver is registered before connectLink, so broadcasts from the new link
                // are not missed; without a context the method returns without arming the timeout
                // or starting the link.
                registerGattReceiver(CoreRegistry.MAIN_INSTANCE.getContext());
            } catch (ContextUnavailableException e) {
                e.printStackTrace();
                return;
            }
            // Arms the 10000 ms handshake timeout for the first connect, when binding is what
            // starts the link.
            mHandler.postDelayed(authTimeout, 10000);
            BluetoothLEHardwareModule.this.connectLink(device);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            try {
                // Unregisters the receiver that onServiceConnected registered for the bound
                // service.
                CoreRegistry.MAIN_INSTANCE.getContext().unregisterReceiver(gattReceiver);
            } catch (ContextUnavailableException e) {
                e.printStackTrace();
            }

            bound = false;
            BluetoothLEHardwareModule.this.service = null;
        }
    };

    /**
     * Maps the service's four broadcast actions to the handlers above; received bytes come in the
     * EXTRA_DATA byte array extra.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dralelix.sdk.ACTION_GATT_CONNECTED".equals(action)) {
                BluetoothLEHardwareModule.this.onGattConnected();
            } else if ("com.dralelix.sdk.ACTION_GATT_DISCONNECTED".equals(action)) {
                BluetoothLEHardwareModule.this.onGattDisconnected();
            } else if ("com.dralelix.sdk.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                BluetoothLEHardwareModule.this.onServicesDiscovered(BluetoothLEHardwareModule.this.linkServices());
            } else if ("com.dralelix.sdk.ACTION_DATA_AVAILABLE".equals(action)) {
                BluetoothLEHardwareModule.this.onGattDataReceived(intent.getByteArrayExtra("com.dralelix.sdk.EXTRA_DATA"));
            }
        }
    };

    private void registerGattReceiver(Context context) {
        // The three-argument registerReceiver with a flag exists from API 33;
        // RECEIVER_NOT_EXPORTED lets only this app's own broadcasts reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(gattReceiver, createGattIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(gattReceiver, createGattIntentFilter());
        }
    }

    private static IntentFilter createGattIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dralelix.sdk.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.dralelix.sdk.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.dralelix.sdk.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.dralelix.sdk.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    boolean sendToDevice(byte[] data) {
        Logger.debug("BluetoothLEHardwareModule", "sendToDraleLixUnit");
        if (data == null) {
            return false;
        }
        // 37 bytes give 37 / 16 = 2 with 5 left over, so 3 chunks: 0..16, 16..32 and 32..37; 32
        // bytes give 2 full chunks with the last size set to 16; an empty array gives 0 chunks and
        // returns true without writing.
        int chunkCount = data.length / 16;
        int lastChunkSize = data.length % 16;
        if (lastChunkSize != 0) {
            chunkCount++;
        } else {
            lastChunkSize = 16;
        }
        // written in 16-byte chunks, each padded to 16 bytes
        for (int i = 0; i < chunkCount; i++) {
            int offset = i * 16;
            byte[] chunk = Arrays.copyOfRange(data, offset, (i == chunkCount + -1 ? lastChunkSize : 16) + offset);
            BluetoothGattCharacteristic characteristic = this.writeCharacteristic;
            // Checked for each chunk; a failed write returns false and stops the loop, and chunks
            // before it have already been written.
            if (characteristic == null) {
                return false;
            }
            byte[] padded = ByteUtils.pad(chunk, 16, (byte) 0, false);
            if (!this.writeLink(characteristic, padded)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized boolean connect(DQUnit unit) {
        if (this.connectedUnit == unit) {
            return false;
        }

        Logger.info("BluetoothLEHardwareModule", "connect");
        if (bound) {
            // Drops any current link before the new attempt while the service is still bound.
            this.disconnectLink();
        }
        // The capacity matches the 128-byte challenge threshold.
        this.receivedBytes = new Vector<Byte>(128);
        // Only the first handle that is a BluetoothDeviceTarget wrapping a BluetoothDevice is
        // used; with none, the method returns false without reporting an error.
        for (UnitHandle next : unit.handles) {
            if ((next instanceof BluetoothDeviceTarget)
                    && (next.getValue() instanceof BluetoothDevice)) {
                Context context;
                if (!bound) {
                    try {
                        context = CoreRegistry.MAIN_INSTANCE.getContext();
                    } catch (ContextUnavailableException e) {
                        e.printStackTrace();
                        listener.onError(
                                this,
                                unit,
                                new DqError(Integer.MAX_VALUE, "Context error")
                        );
                        return false;
                    }
                    // true only means binding started, and the result arrives through the listener
                    if (context.bindService(
                            new Intent(context, serviceClass()),
                            this.serviceConnection,
                            Context.BIND_AUTO_CREATE)) {
                        // The device and pendingUnit are set before the later onServiceConnected
                        // callback reads them to start the link.
                        this.device = (BluetoothDevice) next.getValue();
                        this.pendingUnit = unit;
                        return true;
                    } else {
                        Logger.error("BluetoothLEHardwareModule", "Unable to start BLE service");
                        listener.onError(this, unit, new DqError(Integer.MAX_VALUE, "Unable to start BLE service"));
                        return false;
                    }
                } else {

                    this.device = (BluetoothDevice) next.getValue();
                    this.pendingUnit = unit;
                    // when already bound, arm the timeout here because onServiceConnected will not
                    // run again; an earlier attempt's timeout is cancelled first
                    this.mHandler.removeCallbacks(this.authTimeout);
                    this.mHandler.postDelayed(this.authTimeout, 10000);
                    // If connectLink returns false, the armed timeout later reports the failure
                    // for pendingUnit.
                    return this.connectLink(this.device);
                }
            }
        }
        return false;
    }

    @Override
    public synchronized boolean disconnect(DQUnit unit) {
        // unit is not used; whatever GATT link the service holds is dropped
        boolean returnValue = false;
        if (bound) {
            this.disconnectLink();
            returnValue = true;
        }
        return returnValue;
    }

    /**
     * The bound service and its link calls; BleHardwareModule binds GinoLEService instead and
     * keeps the handshake and data path of this module.
     */
    Class<? extends Service> serviceClass() {
        return BluetoothLEService.class;
    }

    void onBound(IBinder binder) {
        // The cast expects the binder from BluetoothLEService's LocalBinder, so it must be
        // overridden together with serviceClass().
        this.service = ((BluetoothLEService.LocalBinder) binder).getService();
    }

    boolean connectLink(BluetoothDevice bluetoothDevice) {
        // This method and the link wrappers below pass straight to the bound service and all need
        // service to be non-null.
        return this.service.connect(bluetoothDevice);
    }

    void disconnectLink() {
        this.service.disconnect();
    }

    List<BluetoothGattService> linkServices() {
        return this.service.getSupportedGattServices();
    }

    boolean enableNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        return this.service.setCharacteristicNotification(characteristic, enabled);
    }

    boolean writeLink(BluetoothGattCharacteristic characteristic, byte[] value) {
        return this.service.writeCharacteristic(characteristic, value);
    }

    @Override
    public TransportType getLinkInfo() {
        return this.type;
    }

    @Override
    public Integer getModuleId() {
        // Fixed id 1 for this module.
        return 1;
    }

    @Override
    public boolean isAvailable() {
        boolean returnValue = false;
        PackageManager packageManager;
        try {
            // When no context is available, the module reports itself as unavailable.
            packageManager = CoreRegistry.MAIN_INSTANCE.getContext().getPackageManager();
        } catch (ContextUnavailableException e) {
            e.printStackTrace();
            return false;
        }
        // Checks the platform's Bluetooth LE feature flag.
        if (packageManager.hasSystemFeature("android.hardware.bluetooth_le")) {
            returnValue = true;
        }
        return returnValue;
    }

    @Override
    public boolean receive(DQUnit unit, byte[] data) {
        // Always false, because incoming data reaches the listener through gattReceiver.
        return false;
    }

    @Override
    public boolean send(DQUnit unit, byte[] data) {
        // The unit is not used; the data goes to whatever write characteristic discovery kept.
        return sendToDevice(data);
    }

    /**
     * when no auth ack arrives within 10 s of starting the GATT connect, the pending unit's
     * connect fails and the link is dropped
     */
    private Runnable authTimeout = new Runnable() {
        @Override
        public void run() {
            // Locks the same monitor as the synchronized methods, so it cannot interleave with an
            // ack being handled.
            synchronized (BluetoothLEHardwareModule.this) {
                if (BluetoothLEHardwareModule.this.pendingUnit != null) {
                    listener.onError(BluetoothLEHardwareModule.this, BluetoothLEHardwareModule.this.pendingUnit,
                            new DqError(Integer.MAX_VALUE, "Connection Failed"));
                }
                // disconnect runs even when a handshake failure has already cleared pendingUnit,
                // so the link is dropped then too; the monitor is reentrant, so calling the
                // synchronized method here does not block.
                BluetoothLEHardwareModule.this.disconnect(
                        BluetoothLEHardwareModule.this.pendingUnit);
                BluetoothLEHardwareModule.this.pendingUnit = null;
            }
        }
    };
}
