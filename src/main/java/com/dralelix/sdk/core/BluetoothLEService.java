/*
 * Android bound service that keeps one Bluetooth LE GATT connection, reports its events as
 * broadcast intents and sends characteristic writes one at a time. A client binds through
 * LocalBinder and calls connect, which starts a send thread and opens or reuses a GATT client
 * whose callback moves the static connectionState through 0 to 3 and broadcasts connected,
 * disconnected, services-discovered and data actions. enqueueWrite puts requests on writeQueue;
 * the send thread takes each one, writes it and waits on writeLock until onCharacteristicWrite
 * notifies it. disconnect only asks the peer to drop the link; the disconnect callback then calls
 * close, which stops the send thread and releases the GATT client.
 */
package com.dralelix.sdk.core;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.dralelix.sdk.util.Logger;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothLEService extends Service {
   /**
    * Returned by onBind, so a client in the same process gets this instance from getService and
    * calls its methods directly.
    */
   private final IBinder binder = new LocalBinder();
   private BluetoothManager bluetoothManager;
   private BluetoothAdapter bluetoothAdapter;
   /**
    * Address given to the last successful connect; it decides whether connect reuses
    * bluetoothGatt, and the disconnect callback clears it.
    */
   private String bluetoothDeviceAddress;
   private BluetoothGatt bluetoothGatt;
   /**
    * Created and started by connect and ended by close or disconnect, which interrupt it and set
    * the field to null.
    */
   Thread sendThread;
   private final BluetoothGattCallback gattCallback;
   /**
    * Has no capacity limit, so offer in enqueueWrite succeeds unless Integer.MAX_VALUE requests
    * are pending; requests queued while no send thread runs wait for the next connect.
    */
   private LinkedBlockingQueue<WriteRequest> writeQueue;
   Runnable writeRunnable;
   /**
    * Monitor shared by the send thread, which waits on it, and onCharacteristicWrite, which
    * notifies it.
    */
   private Object writeLock;
   private static String TAG;
   /**
    * Shared by all instances and updated from the GATT callback: 0 disconnected, 1 connecting, 2
    * connected, 3 services discovered. Updates lock the class, as the Integer itself is replaced.
    */
   public static Integer connectionState;
   /**
    * Compared case-insensitively with a characteristic's UUID in broadcastCharacteristic; public
    * and non-final, so code outside this class can replace it.
    */
   public static String serviceUuid;
   public static String writeCharacteristicUuid;
   public static String notifyCharacteristicUuid;

   /**
    * The intent carries only the action string, so receivers tell events apart by action alone.
    */
   private void broadcastAction(String action) {
      Intent intent = new Intent(action);
      this.sendBroadcast(intent);
   }

   /**
    * The action argument is not read: a matching characteristic always goes out as
    * ACTION_DATA_AVAILABLE with its bytes in EXTRA_DATA, and any other UUID sends nothing.
    * UUID.toString gives lowercase hex, so equalsIgnoreCase is what lets "85279d3f-…" match the
    * uppercase constant.
    */
   private void broadcastCharacteristic(String action, BluetoothGattCharacteristic characteristic) {
      Intent intent = null;
      if (characteristic.getUuid().toString().equalsIgnoreCase(serviceUuid)) {
         byte[] dataMessage = characteristic.getValue();
         intent = new Intent("com.dralelix.sdk.ACTION_DATA_AVAILABLE");
         intent.putExtra("com.dralelix.sdk.EXTRA_DATA", dataMessage);
      }

      if (intent != null) {
         this.sendBroadcast(intent);
      }

   }

   /**
    * Checks, in order, the context, LE support, the BluetoothManager, the adapter and whether
    * Bluetooth is on, returning false at the first failure. The manager is kept after the first
    * success; the adapter is fetched again on every call.
    */
   private boolean initialize() {
      Context context;
      try {
         // The context comes from CoreRegistry, not from this service; if it cannot supply one,
         // connect fails.
         context = CoreRegistry.MAIN_INSTANCE.getContext();
      } catch (ContextUnavailableException e) {
         e.printStackTrace();
         return false;
      }

      if (context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
         if (this.bluetoothManager == null) {
            this.bluetoothManager = (BluetoothManager) context.getSystemService("bluetooth");
            if (this.bluetoothManager == null) {
               Logger.error(TAG, "Unable to initialize BluetoothManager.");
               return false;
            }
         }

         this.bluetoothAdapter = this.bluetoothManager.getAdapter();
         if (this.bluetoothAdapter == null) {
            Logger.error(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
         } else if (!this.bluetoothAdapter.isEnabled()) {
            Logger.error(TAG, "Bluetooth not enabled.");
            return false;
         } else {
            return true;
         }
      } else {
         Logger.error(TAG, "Bluetooth LE not supported.");
         return false;
      }
   }

   /**
    * Shares this instance's lock with disconnect. With no GATT client it returns at once and
    * leaves the send thread as it is.
    */
   public synchronized void close() {
      if (this.bluetoothGatt == null) {
         return;
      } else {
         Thread thread = this.sendThread;
         if (thread != null) {
            thread.interrupt();
            this.sendThread = null;
         }

         this.bluetoothGatt.close();
         this.bluetoothGatt = null;
      }
   }

   /**
    * A true result means a connection attempt was started, not that the link is up; connected and
    * discovered states arrive later through gattCallback. The adapter is set up lazily on the
    * first call.
    */
   public boolean connect(BluetoothDevice device) {
      if (this.bluetoothAdapter == null && !this.initialize()) {
         return false;
      }

      if (device != null && device.getAddress() != null) {
         // Queued writes are sent only while a send thread is running; an earlier one is ended.
         if (this.sendThread != null) {
            this.sendThread.interrupt();
         }
         this.sendThread = new Thread(this.writeRunnable, "Acme BLE Send Data");
         this.sendThread.start();

         // Reconnects the existing client only when the same address is asked for again and the
         // client has not been closed.
         if (this.bluetoothDeviceAddress != null && device.getAddress().equals(this.bluetoothDeviceAddress) && this.bluetoothGatt != null) {
            Logger.debug(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (this.bluetoothGatt.connect()) {
               synchronized (BluetoothLEService.class) {
                  connectionState = 1;
                  return true;
               }
            }

            return false;
         }

         // autoConnect is false, so the stack makes a direct connection attempt rather than
         // waiting for the device to appear.
         this.bluetoothGatt = device.connectGatt(this, false, this.gattCallback);
         this.bluetoothDeviceAddress = device.getAddress();
         Logger.debug(TAG, "Trying to create a new connection.");
         synchronized (BluetoothLEService.class) {
            connectionState = 1;
            return true;
         }
      } else {
         Logger.warn(TAG, "BluetoothAdapter not initialized or wrong devices.");
         return false;
      }
   }

   /**
    * Only requests a disconnect; the GATT client is closed later, when onConnectionStateChange
    * reports STATE_DISCONNECTED.
    */
   public synchronized void disconnect() {
      if (this.bluetoothAdapter != null && this.bluetoothGatt != null) {
         Thread thread = this.sendThread;
         if (thread != null) {
            thread.interrupt();
            this.sendThread = null;
         }

         this.bluetoothGatt.disconnect();
      } else {
         Logger.warn(TAG, "BluetoothAdapter not initialized");
      }
   }

   /**
    * Null with no GATT client; the list is filled only after service discovery has succeeded
    * (state 3).
    */
   public List<BluetoothGattService> getSupportedGattServices() {
      BluetoothGatt gatt = this.bluetoothGatt;
      return gatt == null ? null : gatt.getServices();
   }

   /**
    * Turns on local delivery of notifications, then writes the client configuration descriptor so
    * the peripheral starts or stops sending them. If the descriptor is missing it returns false
    * with local delivery already changed; true means only that the descriptor write was issued,
    * since writeDescriptor's result is not checked.
    */
   public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
      if (this.bluetoothAdapter != null && this.bluetoothGatt != null) {
         this.bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
         BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattClient.CLIENT_CONFIG_DESCRIPTOR);
         if (descriptor == null) {
            return false;
         } else {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            this.bluetoothGatt.writeDescriptor(descriptor);
            return true;
         }
      } else {
         Logger.warn(TAG, "BluetoothAdapter not initialized");
         return false;
      }
   }

   @Override
   public IBinder onBind(Intent intent) {
      return this.binder;
   }

   /**
    * Sends at once without the queue and returns whether the stack started the write; the send
    * thread uses it for every queued request.
    */
   public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
      if (value != null && this.bluetoothGatt != null) {
         characteristic.setValue(value);
         return this.bluetoothGatt.writeCharacteristic(characteristic);
      } else {
         return false;
      }
   }

   /**
    * Null characteristics or values are accepted here but skipped by the send thread, which gives
    * them no error.
    */
   public boolean enqueueWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
      return this.writeQueue.offer(new WriteRequest(characteristic, value));
   }

   public BluetoothLEService() {
      super();
      this.gattCallback = new BluetoothGattCallback() {
         @Override
         public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Once connected, service discovery starts at once; its result arrives in
            // onServicesDiscovered.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
               synchronized (BluetoothLEService.class) {
                  connectionState = 2;
               }

               BluetoothLEService.this.broadcastAction("com.dralelix.sdk.ACTION_GATT_CONNECTED");
               Logger.info(TAG, "Connected to GATT server.");
               boolean discoverServices = BluetoothLEService.this.bluetoothGatt.discoverServices();
               Logger.info(TAG, "Attempting to start service discovery: {}", discoverServices);
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
               synchronized (BluetoothLEService.class) {
                  connectionState = 0;
               }

               // Closing before the address is cleared makes the next connect to the same device
               // build a new client instead of reusing a closed one.
               BluetoothLEService.this.close();
               BluetoothLEService.this.bluetoothDeviceAddress = null;
               Logger.info(TAG, "Disconnected from GATT server.");
               BluetoothLEService.this.broadcastAction("com.dralelix.sdk.ACTION_GATT_DISCONNECTED");
            }

         }

         @Override
         public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure the state stays at 2 and nothing is broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
               synchronized (BluetoothLEService.class) {
                  connectionState = 3;
               }

               BluetoothLEService.this.broadcastAction("com.dralelix.sdk.ACTION_GATT_SERVICES_DISCOVERED");
            } else {
               Logger.warn(TAG, "onServicesDiscovered received: {}", status);
            }

         }

         @Override
         public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are dropped with no broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
               BluetoothLEService.this.broadcastCharacteristic("com.dralelix.sdk.ACTION_DATA_AVAILABLE", characteristic);
            }

         }

         @Override
         public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // wakes the send thread waiting for this write to complete, whether it succeeded or
            // failed
            synchronized (BluetoothLEService.this.writeLock) {
               BluetoothLEService.this.writeLock.notify();
            }

         }

         @Override
         public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Logger.debug(TAG, "onCharacteristicChanged");
            // Notifications arrive here after setCharacteristicNotification enabled them, and use
            // the same UUID filter as reads.
            BluetoothLEService.this.broadcastCharacteristic("com.dralelix.sdk.ACTION_DATA_AVAILABLE", characteristic);
         }
      };
      this.writeLock = new Object();
      this.writeQueue = new LinkedBlockingQueue<>();
      this.writeRunnable = new Runnable() {
         @Override
         public void run() {
            try {
               while (true) {
                  // Blocks while the queue is empty. An interrupt during take or wait ends the
                  // loop through the catch and so ends the thread; unsent requests stay queued for
                  // the next thread.
                  WriteRequest request = BluetoothLEService.this.writeQueue.take();
                  BluetoothGattCharacteristic characteristic = request.getCharacteristic();
                  byte[] data = request.getValue();
                  if (characteristic != null && data != null) {
                     // one write at a time: wait for onCharacteristicWrite before sending the next
                     synchronized (BluetoothLEService.this.writeLock) {
                        // The write is issued while holding writeLock, so the callback's notify
                        // cannot run before wait() releases the lock. A write that did not start
                        // gets no callback, so nothing is awaited.
                        if (BluetoothLEService.this.writeCharacteristic(characteristic, data)) {
                           BluetoothLEService.this.writeLock.wait();
                        }
                     }
                  }
               }
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }
      };
   }

   static {
      // Connection state starts at 0, disconnected, before any instance exists.
      TAG = "BluetoothLEService";
      connectionState = 0;
      serviceUuid = "85279D3F-55E7-4963-8F34-09C40F0D935A";
      writeCharacteristicUuid = "85279D3F-55E7-4963-8F34-09C40F0D935B";
      notifyCharacteristicUuid = "88FE7F19-B739-4029-909B-38A74465DD7B";
   }

   public class LocalBinder extends Binder {
      public BluetoothLEService getService() {
         return BluetoothLEService.this;
      }
   }

   /**
    * Pairs a characteristic with the bytes to write to it; the queue holds it until the send
    * thread takes it.
    */
   private class WriteRequest {
      BluetoothGattCharacteristic characteristic;
      byte[] value;

      byte[] getValue() {
         return this.value;
      }

      BluetoothGattCharacteristic getCharacteristic() {
         return this.characteristic;
      }

      WriteRequest(BluetoothGattCharacteristic characteristic, byte[] value) {
         this.characteristic = characteristic;
         this.value = value;
      }
   }
}
