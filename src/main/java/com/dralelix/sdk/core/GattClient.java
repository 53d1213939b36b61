/*
 * Drives one BluetoothDevice's GATT link for a BleConnection listener. Public calls such as
 * connect, enqueueWrite, setNotification, disconnect and close only post numbered messages, and
 * handleMessage carries them out one after another on a private HandlerThread. Android delivers
 * the GATT callbacks outside that worker thread. Those callbacks release the one-permit semaphores
 * that handleMessage blocks on, so each write or notification change waits for its completion
 * callback before the next message runs. Connection, discovery and data events are forwarded to
 * the listener as state changes and broadcast actions.
 */
package com.dralelix.sdk.core;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.SparseArray;

import com.dralelix.sdk.util.ByteUtils;
import com.dralelix.sdk.util.GattUtils;
import com.dralelix.sdk.util.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * BluetoothGattCallback that runs GATT operations one at a time on a worker HandlerThread.
 *
 * Operations are enqueued as Messages; semaphores wait for the matching Gatt callbacks
 * before the next operation starts.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GattClient extends BluetoothGattCallback implements Handler.Callback {

    /**
     * Bound to workerThread's looper with this object as its Callback, so every posted message
     * runs through handleMessage serially on that thread.
     */
    private Handler handler;
    private Context context;

    /**
     * The standard Client Characteristic Configuration descriptor; writing it tells the remote
     * side to send notifications once setCharacteristicNotification has enabled them locally.
     */
    static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothDevice device;
    /**
     * Created by CONNECT and set back to null by CLOSE, both on the worker thread; it is null
     * until the first CONNECT has run.
     */
    private BluetoothGatt gatt;

    /**
     * Each semaphore starts with one permit. An operation takes the permit, starts the GATT call
     * and then acquires again, which blocks until the matching callback calls releaseIfUnused; a
     * final releaseIfUnused leaves one permit for the next message.
     */
    private final NamedSemaphore writeDescriptorSemaphore = new NamedSemaphore("writeDescriptionSemaphore", 1);
    private final NamedSemaphore connectionSemaphore = new NamedSemaphore("connectionSemaphore", 1);
    private final NamedSemaphore writeSemaphore = new NamedSemaphore("writeSemaphore", 1);
    private final NamedSemaphore setNotificationSemaphore = new NamedSemaphore("setCharacteristicNotificationSemaphore", 1);

    /**
     * Written by onConnectionStateChange on the callback thread and read by CONNECT on the worker
     * thread; its connected flag decides whether CONNECT goes on to service discovery.
     */
    private final GattState connectionState = new GattState();

    private final BleConnection listener;

    private HandlerThread workerThread;

    /**
     * Set by close(): the listener has let go of this client, so its link's end must not close the
     * listener's next client.
     */
    private volatile boolean closed;

    /**
     * Maps message codes to names for logging only; handleMessage switches on the same numbers, so
     * a new code without an entry here is logged as UNKNOWN.
     */
    protected static class MessageNames {

        private static final SparseArray<String> names = new SparseArray<>();

        static {
            names.put(1, "CONNECT");
            names.put(2, "CLOSE");
            names.put(3, "DISCONNECT");
            names.put(4, "READ_CHARACTERISTIC");
            names.put(5, "WRITE_CHARACTERISTIC");
            names.put(6, "SET_CHARACTERISTIC_NOTIFICATION");
            names.put(7, "DISCOVER_SERVICES");
        }

        /**
         * Unmapped codes get a formatted label, e.g. code 9 logs as "******* UNKNOWN(9) *******".
         */
        static String nameOf(int what) {

            String ret = names.get(what);
            if (ret == null) {
                ret = String.format("******* UNKNOWN(%d) *******", what);
            }
            return ret;
        }
    }

    /**
     * Keeps the last status and newState passed to onConnectionStateChange, plus the connected
     * flag that onConnected and onDisconnected set.
     */
    private static class GattState {

        private boolean connected = false;
        int status;
        int newState;

        /**
         * Appends the raw number only when fromCode returns UNKNOWN, e.g. an unmapped 7 prints as
         * UNKNOWN(7); formatStatus below does the same for status codes.
         */
        static String formatNewState(int newState) {

            com.dralelix.sdk.core.ConnectionState state = com.dralelix.sdk.core.ConnectionState.fromCode(newState);
            String ret = state.toString();
            if (state == com.dralelix.sdk.core.ConnectionState.UNKNOWN) {
                ret += "(" + newState + ")";
            }
            return ret;
        }
        static String formatStatus(int status) {

            AttributeErrorCode code = AttributeErrorCode.fromCode(status);
            String ret = code.toString();
            if (code == AttributeErrorCode.UNKNOWN) {
                ret += "(" + status + ")";
            }
            return ret;
        }

        @Override
        public String toString() {
            return (connected ? "CONNECTED" : "DISCONNECTED") + " status:" + formatStatus(status) + " newState:" + formatNewState(newState);
        }
    }

    private void broadcastCharacteristic(final String action, final BluetoothGattCharacteristic characteristic) {

        listener.broadcastCharacteristic(action, characteristic);
    }

    /**
     * Posts DISCOVER_SERVICES instead of calling gatt directly, so discovery runs only after the
     * current CONNECT message has returned, in queue order.
     */
    private void requestServiceDiscovery() {

        Logger.info(GinoLEService.TAG, "Will start service discovery");
        sendMessage(handler.obtainMessage(7));
    }

    private String shortUuid(BluetoothGattCharacteristic chr) {

        return DraleLixUnitWrapper.toProtocolCharName(chr.getUuid().toString());
    }

    private static class WriteRequest {

        BluetoothGattCharacteristic characteristic;
        byte[] value;

        public WriteRequest(BluetoothGattCharacteristic characteristic, byte [] value) {

            this.characteristic = characteristic;
            this.value = value;
        }
    }

    /**
     * The listener is told first and the flag is set last; CONNECT, on the worker thread, checks
     * this flag after its timed wait.
     */
    private void onConnected() {

        Logger.verbose("BluetoothGattWrapper", "<<<<<<< Callback.onGattDidConnect");



        listener.setConnectionState(BleConnection.ConnectionState.CONNECTED);
        this.broadcastAction("com.dralelix.sdk.ACTION_GATT_CONNECTED");
        Logger.info(GinoLEService.TAG, "Connected to GATT server.");
        this.connectionState.connected = true;
    }

    /**
     * Notifies the listener and, unless it has already closed this client, closes it before
     * clearing the connected flag.
     */
    private void onDisconnected() {

        Logger.verbose("BluetoothGattWrapper", "<<<<<<< Callback.onGattDidDisconnect");

        this.listener.setConnectionState(BleConnection.ConnectionState.DISCONNECTED);
        broadcastAction("com.dralelix.sdk.ACTION_GATT_DISCONNECTED");
        // Holding the listener's monitor keeps the closed check and listener.close() in one block
        // relative to other code synchronizing on the same listener; closed is set by this class's
        // close().
        synchronized (listener) {
            if (!this.closed) listener.close();
        }
        this.connectionState.connected = false;
        Logger.info(GinoLEService.TAG, "Disconnected from GATT server.");
    }

    /**
     * Returns every permit so an operation blocked on a callback that will not come (the link is
     * gone) wakes up, and CLOSE, queued behind it, can run.
     */
    private void releaseAllSemaphores() {

        this.writeDescriptorSemaphore.releaseIfUnused();
        this.connectionSemaphore.releaseIfUnused();
        this.writeSemaphore.releaseIfUnused();
        this.setNotificationSemaphore.releaseIfUnused();
    }
    /**
     * Each instance starts its own HandlerThread, which runs until CLOSE quits it, so every
     * GattClient has to be closed to end that thread.
     */
    public GattClient(BluetoothDevice device, BleConnection listener) {

        this.listener = listener;
        Logger.verbose("BluetoothGattWrapper", " ------- new BlueGattWrapper created: " + this);

        this.workerThread = new HandlerThread("GATT_LE_SERVICE_WRK_THREAD");
        this.workerThread.start();
        this.handler = new Handler(this.workerThread.getLooper(), this);
        this.device = device;
        this.context = listener.getApplicationContext();
    }

    private void sendMessage(Message msg) {

        handler.sendMessage(msg);
    }

    /**
     * Returns true without waiting; the outcome arrives later through the listener's connection
     * state and broadcasts.
     */
    public boolean connect() {

        Logger.verbose("BluetoothGattWrapper", "connectDevice()");
        sendMessage(handler.obtainMessage(1));
        return true;
    }

    /* *****************************************************************************
     * ********************************* Callbacks *********************************
     * *****************************************************************************/

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        // Status and state are recorded before branching, so both the log line and CONNECT's
        // failure message show the latest values.
        this.connectionState.newState = newState;
        this.connectionState.status = status;
        Logger.verbose("BluetoothGattWrapper", "<<<<<<< Callback.onConnectionStateChange: "+this.connectionState);

        // Connected is reported only on a transition from not connected, so a repeated
        // STATE_CONNECTED does not notify twice. Because && binds tighter than ||, disconnect is
        // reported when a known connection drops, or when a failing status comes with
        // STATE_DISCONNECTED even if no connection was ever reported.
        if (!this.connectionState.connected && newState == BluetoothGatt.STATE_CONNECTED) {

            onConnected();
        }
        else if (this.connectionState.connected && newState == BluetoothGatt.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_DISCONNECTED) {

            onDisconnected();
        }

        // Released on every state callback, so a CONNECT waiting on connectionSemaphore wakes
        // however the state changed.
        this.connectionSemaphore.releaseIfUnused();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        Logger.verbose("BluetoothGattWrapper", "<<<<<<< Callback.onServicesDiscovered");
        // On failure only a warning is logged; the listener's state is left unchanged.
        if (status == BluetoothGatt.GATT_SUCCESS) {

            this.listener.setConnectionState(BleConnection.ConnectionState.SERVICE_DISCOVERED);
            broadcastAction("com.dralelix.sdk.ACTION_GATT_SERVICES_DISCOVERED");
        } else {

            Logger.warn(GinoLEService.TAG, "onServicesDiscovered received: {}", status);
        }
    }
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        // The broadcast goes out before parsing; the parsed Packet feeds only the log line, and
        // parseValue reads the current mode from CoreRegistry on this callback thread.
        broadcastCharacteristic("com.dralelix.sdk.ACTION_DATA_AVAILABLE", characteristic);
        Packet packet = this.parseValue(characteristic);
        Logger.verbose("BluetoothGattWrapper", "<<<<<<< Callback.onCharacteristicChanged(received:"+packet);
        this.setNotificationSemaphore.releaseIfUnused();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        Logger.verbose("BluetoothGattWrapper", "<<<<<<< Callback.onCharacteristicRead("+status+")");
        // Failed reads are only logged; no semaphore is released here because READ_CHARACTERISTIC
        // does not wait for this callback.
        if (status == BluetoothGatt.GATT_SUCCESS) {

            broadcastCharacteristic("com.dralelix.sdk.ACTION_DATA_AVAILABLE", characteristic);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        Logger.verbose("BluetoothGattWrapper", "<<<<<<< Callback.onCharacteristicWrite("+status+")");
        // Released whatever the status is, so a failed write still unblocks WRITE_CHARACTERISTIC.
        this.writeSemaphore.releaseIfUnused();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        Logger.verbose("BluetoothGattWrapper", "<<<<<<< Callback.onDescriptorWrite("+status+")");
        // As with writes, any status unblocks the SET_CHARACTERISTIC_NOTIFICATION waiting on this
        // descriptor write.
        this.writeDescriptorSemaphore.releaseIfUnused();
    }

    /* *****************************************************************************
     * ************************** Message Handling Logic ***************************
     * *****************************************************************************/
    private void sleepMillis(int millis) throws InterruptedException {

        Thread.sleep(millis);
    }

    /**
     * Wrapper's message handling method
     * @param msg        - the message instance
     * @return           - true
     */
    @Override
    public boolean handleMessage(Message msg) {

        // this.connectionSemaphore - connection/disconnection events & connection state change
        // this.writeDescriptorSemaphore - write characteristic descriptor complete
        // this.writeSemaphore - write characteristic complete
        // this.setNotificationSemaphore - set characteristic notification complete

        try {

            // Thread.interrupted() also clears the flag, so only the first message handled after
            // an interrupt is skipped.
            if (Thread.interrupted()) {

                Logger.verbose("BluetoothGattWrapper", "Thread interrupted, bye bye");
                return true;
            }

            Logger.verbose("BluetoothGattWrapper", ">>>>>>> handleMessage msg:"+MessageNames.nameOf(msg.what));

            switch (msg.what) {

                // Relies on gatt being set; this message is posted only from CONNECT after a
                // successful connection.
                case 7: // DISCOVER_SERVICES

                    gatt.discoverServices();
                    break;
                case 3: // DISCONNECT

                    // Does nothing if CONNECT has never run. The GATT object stays open, and a
                    // later CONNECT closes it as stale before opening a new one.
                    if (gatt != null) {
                        gatt.disconnect();
                        GattUtils.refresh(gatt);
                    }
                    break;
                // Drops every pending message, wakes any waiter and ends the looper. Nothing sent
                // afterwards is processed. Queued before CONNECT has run, it finds no GATT object.
                case 2: // CLOSE

                    if (gatt != null) gatt.close();

                    // Passing null to removeCallbacksAndMessages matches everything, including
                    // writes that callers posted after close().
                    this.handler.removeCallbacksAndMessages(null);
                    this.releaseAllSemaphores();
                    this.workerThread.quitSafely();
                    gatt = null;

                    return true;
                case 1: // CONNECT

                    // Takes the single permit so the later waits block until
                    // onConnectionStateChange releases it. The result is ignored, so a timeout
                    // just moves on.
                    this.connectionSemaphore.tryAcquire(3000, TimeUnit.MILLISECONDS);
                    Logger.verbose("BluetoothGattWrapper", "....... will obtain new Gatt instance");
                    // A GATT object left from an earlier CONNECT or DISCONNECT is closed, then
                    // there is a 200 ms pause before connectGatt.
                    if (gatt != null) {

                        gatt.close();
                        Logger.verbose("BluetoothGattWrapper", "....... had a stale Gatt, CLOSING it ...: ");
                        sleepMillis(200);
                    }
                    Logger.verbose("BluetoothGattWrapper", "....... device bond state: "+BondState.fromValue(this.device.getBondState()));

                    // autoConnect is false, asking for a direct connection, and this object
                    // receives the callbacks.
                    this.gatt = this.device.connectGatt(this.context, false, this);
                    Logger.verbose("BluetoothGattWrapper", "....... got new Gatt: "+gatt);
                    // Waits up to 3000 ms for the first onConnectionStateChange caused by
                    // connectGatt.
                    this.connectionSemaphore.tryAcquire(3000, TimeUnit.MILLISECONDS);


                    // When that callback already reported connected, gatt.connect() is skipped.
                    // Otherwise one more attempt gets another wait; if every wait runs to its
                    // timeout, CONNECT holds the worker for 3000+3000+3000+3000+2000 = 14000 ms,
                    // plus the 200 ms pause.
                    if (this.connectionState.connected) {

                        Logger.verbose("BluetoothGattWrapper", " ah, ok, already connnected, will not call gatt.connect()");
                    } else {
                        // wait for onConnectionStateChange() or the timeout
                        this.gatt.connect();
                        this.connectionSemaphore.tryAcquire(3000, TimeUnit.MILLISECONDS);
                    }
                    if (this.connectionState.connected) {

                        Logger.verbose("BluetoothGattWrapper", "ooooooo Gatt says you're connected, will trigger discoverServices()");
                        // Returns the permit so the next CONNECT starts with one available, then
                        // queues discovery behind this message.
                        this.connectionSemaphore.releaseIfUnused();
                        requestServiceDiscovery();
                    } else {
                        Logger.verbose("BluetoothGattWrapper", "EEEEEEE we got status:"+this.connectionState.status+", state:"+this.connectionState.newState);
                        // On failure the GATT object is closed, with a timed wait before and after
                        // close for a late state callback, and the permit is restored.
                        this.connectionSemaphore.tryAcquire(3000, TimeUnit.MILLISECONDS);
                        this.gatt.close();
                        this.connectionSemaphore.tryAcquire(2000, TimeUnit.MILLISECONDS);
                        this.connectionSemaphore.releaseIfUnused();
                    }

                    break;
                case 4: // READ_CHARACTERISTIC

                    // Fire-and-forget: the result comes through onCharacteristicRead, and the next
                    // queued message may start before it arrives.
                    BluetoothGattCharacteristic chr = (BluetoothGattCharacteristic)msg.obj;
                    this.gatt.readCharacteristic(chr);
                    break;
                case 6: // SET_CHARACTERISTIC_NOTIFICATION

                    BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)msg.obj;
                    // arg1 is 1 for enable and 0 for disable, as set by setNotification; arg2 is
                    // not read.
                    boolean enable = msg.arg1 == 1;
                    // Held for the whole step and released at the end of this case.
                    this.setNotificationSemaphore.acquire();
                    boolean res = gatt.setCharacteristicNotification(characteristic, enable);
                    if (!res) {
                        Logger.verbose("BluetoothGattWrapper", "!!!!!!! we could NOT setCharacteristicNotification");
                    }
                    if (res) {

                        // If the characteristic has no configuration descriptor, only the local
                        // notification setting changes and nothing waits for a callback.
                        BluetoothGattDescriptor descr = characteristic.getDescriptor(GattClient.CLIENT_CONFIG_DESCRIPTOR);
                        if (descr != null) {
                            Logger.verbose("BluetoothGattWrapper", ">>>>>>> did set characteristic:"+shortUuid(characteristic));
                            descr.getValue();
                            descr.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                            // If writeDescriptor returns false, no callback will come, so the
                            // second acquire is skipped and the releaseIfUnused after it restores
                            // the permit.
                            this.writeDescriptorSemaphore.acquire();

                            res = gatt.writeDescriptor(descr);
                            if (res) {

                                sleepMillis(100);
                                Logger.verbose("BluetoothGattWrapper", ">>>>>>> did enqueue descriptor write:"+shortUuid(characteristic));
                                // blocks until onDescriptorWrite() or close() releases
                                this.writeDescriptorSemaphore.acquire();
                            }
                            this.writeDescriptorSemaphore.releaseIfUnused();
                        }
                    }
                    this.setNotificationSemaphore.releaseIfUnused();
                    break;
                case 5: // WRITE_CHARACTERISTIC

                    WriteRequest request = (WriteRequest)msg.obj;

                    // Same take, write, acquire-again pattern as the descriptor write; if setValue
                    // or writeCharacteristic fails, the second acquire is skipped and the permit
                    // is restored below.
                    this.writeSemaphore.acquire();
                    if (request.characteristic.setValue(request.value)) {

                        res = this.gatt.writeCharacteristic(request.characteristic);
                        Logger.verbose("BluetoothGattWrapper", ">>>>>>> did enqueue characteristic write:"+shortUuid(request.characteristic));
                        if (res) {

                            // blocks until onCharacteristicWrite() or close() releases
                            this.writeSemaphore.acquire();
                        } else {
                            Logger.verbose("BluetoothGattWrapper", ">>>>>>> could NOT write characteristic:"+shortUuid(request.characteristic));
                        }
                    }
                    this.writeSemaphore.releaseIfUnused();

                    break;
                    default:
                        break;
            }
            return true;
        } catch (InterruptedException ie) {

            // An interrupt during a wait is printed and that message is dropped; returning true
            // keeps the looper running for the next message.
            ie.printStackTrace();
        }
        return true;
    }

    public void broadcastAction(final String action) {

        this.listener.broadcastAction(action);
    }

    /* *****************************************************************************
     * *************************** Public Async API ********************************
     * *****************************************************************************/

    /**
     * Enqueues closing of the GATT object; the worker thread is stopped as well, so this instance cannot connect again.
     * A write waiting for a callback is released first, so CLOSE is not stuck behind it.
     */
    public void close() {

        // With no GATT object yet, CLOSE still runs after a queued CONNECT and closes what it opens.
        if (gatt == null) {
            Logger.debug(GinoLEService.TAG, "closing a not connected Gatt");
        }
        // Set before CLOSE is queued, so the onDisconnected that this shutdown triggers does not
        // call listener.close() again.
        this.closed = true;
        // Done on the caller's thread because the worker may be blocked in a second acquire and
        // could not run a release itself.
        this.releaseAllSemaphores();
        sendMessage(handler.obtainMessage(2));
    }

    /**
     * Enqueues a disconnect
     */
    public void disconnect() {

        sendMessage(handler.obtainMessage(3));
    }

    /**
     * Enqueues a write characteristic action on the specified char and with the specified data
     */
    public boolean enqueueWrite(BluetoothGattCharacteristic chr, byte []data) {

        // Always returns true; a failed write shows up only in the worker's log.
        sendMessage(handler.obtainMessage(5, new WriteRequest(chr, data)));
        return true;
    }

    /**
     * Enables or disables the characteristic notification based on value of the parameter 'enable'
     */
    public boolean setNotification(BluetoothGattCharacteristic chr, boolean enable) {

        final int state = enable ? 1 : 0;
        // arg2 (Integer.MIN_VALUE) is not read by handleMessage.
        sendMessage(handler.obtainMessage(6, state, Integer.MIN_VALUE, chr));
        return true;
    }

    public List<BluetoothGattService> getServices() {

        // Called on the caller's thread; gatt is null before CONNECT has run and after CLOSE.
        return gatt.getServices();
    }

    public boolean writeChunked(BluetoothGattCharacteristic chr, byte[] data) {

        // Null data returns false. Empty data gives 0 splits and remainder 20, so nothing is
        // queued and the result is true.
        if (data != null) {

            // number of 20 byte chunks, the last one may be shorter
            int splits = data.length / 20;
            // Example: 45 bytes give 2 full chunks and remainder 5, so splits is 3 and the last
            // chunk covers bytes 40 to 44. For 40 bytes the remainder 0 is reset to 20, so the
            // last chunk is full.
            int remainder = data.length % 20;
            if (remainder != 0) {

                splits++;
            } else {

                remainder = 20;
            }
            byte[] chunk;
            for (int i = 0; i < splits; i++) {

                chunk = Arrays.copyOfRange(data, i * 20, (i*20)+(i == splits-1 ? remainder : 20));
                // A null characteristic fails on the first chunk, before anything is queued.
                if (chr != null) {

                    // Each chunk goes through ByteUtils.pad with length 20 and fill byte 0 before
                    // it is queued as its own WRITE_CHARACTERISTIC message.
                    if (!this.enqueueWrite(chr, ByteUtils.pad(chunk, 20, (byte) 0, false))) {

                        return false;
                    }
                } else {

                    return false;
                }
            }
            return true;
        } else {

            return false;
        }
    }


    public Packet parseValue(BluetoothGattCharacteristic chr) {

        Packet ret = null;
        // Returns null for any characteristic other than uuidSerial. Otherwise the bytes are
        // decoded with Packet.parse in APPLICATION mode and with Packet.parseLegacy in any other
        // mode.
        if (chr.getUuid().toString().equalsIgnoreCase(BleUuids.uuidSerial)) {

            Packet frame;
            Mode mode = CoreRegistry.MAIN_INSTANCE.getMode();
            byte [] data = chr.getValue();
            if (mode == Mode.APPLICATION) {

                frame = Packet.parse(data);
            } else {

                frame = Packet.parseLegacy(data);
            }
            ret = frame;
        }
        return ret;
    }

    public String getAddress() {

        return this.device.getAddress();
    }

    // a semaphore whose name only documents its purpose
    private static class NamedSemaphore extends Semaphore {

        /**
         * The name argument is not stored; only the permit count reaches Semaphore.
         */
        public NamedSemaphore(String name, int permits) {
            super(permits);
        }

        /**
         * Releases a permit only if none is available, so the semaphore never holds more than one.
         */
        private void releaseIfUnused() {

            if (this.availablePermits() == 0) {

                this.release();
            }
        }
    }
}
