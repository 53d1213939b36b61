/*
 * Connects to a unit over classic Bluetooth serial (RFCOMM), runs a key exchange, then relays data
 * to the module listener. connect takes the unit's Bluetooth device handle and starts a
 * ConnectThread. Once its socket connects, onConnected hands the socket to a ConnectedThread,
 * whose read loop feeds onDataReceived. Incoming bytes first build a 128-byte challenge: its first
 * split part is written back and its other two parts build the unit's AesCipher. Next comes a
 * 16-byte acknowledgement checked with that cipher; only after it passes do bytes go to
 * listener.onDataReceived. connect resets both flags and both buffers, disconnect resets the two
 * flags, and connect, disconnect and the ends of ConnectThread.run hold the module's lock.
 */
package com.dralelix.sdk.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;

import com.dralelix.sdk.util.ByteUtils;
import com.dralelix.sdk.util.HexUtils;
import com.dralelix.sdk.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.Vector;

class BluetoothHardwareModule extends HardwareModule
{

    /**
     * Unit being connected but not yet authenticated; errors before authentication are reported
     * against it.
     */
    private DQUnit pendingUnit;
    /**
     * Unit that passed the acknowledgement check; data and errors are reported against it once
     * authenticated is set.
     */
    private DQUnit connectedUnit;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    /**
     * Set only after the acknowledgement passes; until then incoming bytes are treated as
     * handshake bytes.
     */
    private boolean authenticated = false;
    /**
     * Marks the end of the challenge phase; after it, incoming bytes fill authAckBuffer instead of
     * receiveBuffer.
     */
    private boolean challengeReceived = false;
    /**
     * Collects challenge bytes across reads until at least 128 have arrived.
     */
    Vector<Byte> receiveBuffer = new Vector<>(128);
    /**
     * Cleared after each 16-byte check, whether it passed or not.
     */
    Vector<Byte> authAckBuffer = new Vector<>(16); //To store auth ack

    private TransportType type = TransportType.Bluetooth_2_1;

    @Override
    public TransportType getLinkInfo()
    {
        return type;
    }

    @Override
    public Integer getModuleId()
    {
        return 2;
    }

    @Override
    public boolean isAvailable()
    {
        try
        {
            // True only when the device reports the Bluetooth feature; a missing context is logged
            // and gives false.
            return (CoreRegistry.MAIN_INSTANCE.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH));
        }
        catch(ContextUnavailableException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    private void onConnected(BluetoothSocket socket, BluetoothDevice device)
    {
        Logger.info("Bluetooth21HardwareModule", "connected");

        // Any other connect attempt still held is closed, and an earlier session is replaced, so
        // only the new read loop remains.
        if(this.connectThread != null)
        {
            this.connectThread.closeSocket();
            this.connectThread = null;
        }

        if(this.connectedThread != null)
        {
            this.connectedThread.closeSocket();
            this.connectedThread = null;
        }

        this.connectedThread = new ConnectedThread(socket);
        this.connectedThread.start();
    }

    private void onError(String errorMsg)
    {
        Logger.info("Bluetooth21HardwareModule", "manageError");
        // Every error reaches the listener as DqError("Driver Manage Error"), whose message reads
        // "Generic error: Driver Manage Error"; it is charged to connectedUnit after
        // authentication and to pendingUnit before.
        listener.onError(this, authenticated ? connectedUnit : pendingUnit, new DqError("Driver Manage Error"));
    }

    private void onDataReceived(byte[] data)
    {
        Logger.debug("Bluetooth21HardwareModule", "receivedData " + HexUtils.toHex(data));
        if(!authenticated)
        {
            if(!challengeReceived)
            {
                // The challenge may arrive over several reads; nothing is parsed until 128 bytes
                // are stored, and all stored bytes, possibly more than 128, go to the splitter.
                for(byte i : data)
                {
                    receiveBuffer.add(i);
                }
                if(receiveBuffer.size() >= 128)
                {
                    // Unboxes the Byte vector into a plain array for the splitter.
                    Object[] byteObjArray  = receiveBuffer.toArray();
                    byte[]   byteArray = new byte[receiveBuffer.size()];

                    for(int i = 0; i < receiveBuffer.size(); i++)
                    {
                        byteArray[i] = (Byte)byteObjArray[i];
                    }

                    // The split result must hold at least three parts: index 0 is echoed to the
                    // unit, and indexes 1 and 2 build the cipher.
                    Vector<byte[]> vecData = (Vector<byte[]>)SharedPacketSplitter.SHARED.split(byteArray);
                    byte[] publicKey = null;
                    if(vecData != null)
                    {
                        publicKey = vecData.elementAt(0);
                    }

                    // With no usable first part the buffer is kept, so the next read appends to it
                    // and the split is tried again.
                    if(publicKey != null)
                    {
                        // The buffer is cleared and the flag set so that later bytes go to the
                        // acknowledgement branch.
                        receiveBuffer = new Vector<>(128);
                        connectedThread.write(publicKey);
                        challengeReceived = true;
                        pendingUnit.codec = new AesCipher(vecData.elementAt(1), vecData.elementAt(2)); // Now that I got the pubkey I can create the cipher
                    }
                }
            }
            else
            {
                // authAckBuffer
                for(byte i : data)
                {
                    authAckBuffer.add(i);
                }
                // Once 16 bytes are stored, the whole buffer is checked with the cipher built from
                // the challenge; for example, acks arriving as 10 then 8 bytes are checked
                // together as 18 bytes.
                if(authAckBuffer.size() >= 16)
                {
                    if(data != null && pendingUnit != null && pendingUnit.codec != null)
                    {
                        if(SharedPacketSplitter.SHARED.accepts(ByteUtils.toByteArray(authAckBuffer), pendingUnit.codec))
                        {
                            Logger.debug("Bluetooth21HardwareModule", "Auth ack received, Connected!");
                            authenticated = true;
                            // The pending unit becomes the connected one before the listener is
                            // told, so any later read goes to listener.onDataReceived with that
                            // unit.
                            connectedUnit = pendingUnit;
                            pendingUnit = null;
                            listener.onConnected(this, connectedUnit);
                        }
                        else
                        {
                            Logger.warn("Bluetooth21HardwareModule", "Expecting auth ack, received \"{}\" instead", HexUtils.toHex(data));
                        }
                    }
                    // Cleared whether or not the check passed, so a rejected acknowledgement is
                    // followed by a fresh 16-byte attempt.
                    authAckBuffer = new Vector<>(16);
                }
            }
        }
        else
        {
            // After authentication each read is forwarded as it arrives, without buffering.
            listener.onDataReceived(this, connectedUnit, data);
        }
    }

    /**
     * Returns true once a connect attempt has started, not when the unit is connected, which is
     * reported later through listener.onConnected. Returns false for null, for an already
     * connected unit, or for a unit with no handle holding a BluetoothDevice.
     */
    @Override
    public synchronized boolean connect(DQUnit unit)
    {
        Logger.info("Bluetooth21HardwareModule", "connect");
        if(unit == null)
        {
            Logger.error("Bluetooth21HardwareModule", "Connect  method called on a null DraleLix Unit!");
            return false;
        }

        if(unit.connected)
        {
            Logger.info("Bluetooth21HardwareModule", "Called connect to a unit that is already connected (serial: {})", unit.unitId);
            return false;
        }

        for(UnitHandle h : unit.handles)
        {
            // The first handle that is a BluetoothDeviceConnection wrapping a BluetoothDevice is
            // used; the rest are ignored.
            if(h instanceof BluetoothDeviceConnection && (h.getValue() instanceof BluetoothDevice))
            {
                pendingUnit = unit;

                // Closing an attempt that is still connecting makes its run see connectThread !=
                // this and return without reporting.
                if(this.connectThread != null)
                {
                    this.connectThread.closeSocket();
                    this.connectThread = null;
                }
                if(this.connectedThread != null)
                {
                    // cancel before closeSocket clears running, so the old read loop ends without
                    // an error report.
                    this.connectedThread.cancel();
                    this.connectedThread.closeSocket();
                    this.connectedThread = null;
                }

                // The handshake restarts from the challenge phase for every new attempt.
                authenticated = false;
                challengeReceived = false;
                this.connectThread = new ConnectThread((BluetoothDevice)h.getValue());
                this.connectThread.start();
                receiveBuffer = new Vector<>(128);
                authAckBuffer = new Vector<>(16);
                return true;
            }
        }
        return false;
    }

    /**
     * Closes whichever thread exists, drops the session state and reports onDisconnected for the
     * given unit even when nothing was connected; returns true in every case.
     */
    @Override
    public synchronized boolean disconnect(DQUnit unit)
    {
        Logger.info("Bluetooth21HardwareModule", "disconnect");
        if(this.connectThread != null)
        {
            this.connectThread.closeSocket();
            this.connectThread = null;
        }

        if(this.connectedThread != null)
        {
            this.connectedThread.cancel();
            this.connectedThread.closeSocket();
            this.connectedThread = null;
        }
        authenticated = false;
        challengeReceived = false;
        connectedUnit = null;
        listener.onDisconnected(this, unit);
        return true;
    }

    @Override
    public boolean receive(DQUnit sender, byte[] data)
    {
        // Always false; incoming data arrives through the read loop instead.
        return false;
    }

    @Override
    public boolean send(DQUnit receiver, byte[] data)
    {
        // Writes the bytes as given; false when no session thread exists or the stream write
        // fails.
        if(this.connectedThread == null)
        {
            return false;
        }
        return this.connectedThread.write(data);
    }

    private class ConnectThread extends Thread
    {
        private final BluetoothSocket socket;
        private final BluetoothDevice device;

        public ConnectThread(BluetoothDevice bTDevice)
        {
            BluetoothSocket tmp = null;
            this.device = bTDevice;

            // A failed socket creation is reported and leaves socket null; run then reports again
            // and disconnects.
            try
            {
                tmp = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")); // SPP UUID
                Logger.info("Bluetooth21HardwareModule", "Bt 2.1 Socket created");
            }
            catch(Exception e)
            {
                Logger.info("Bluetooth21HardwareModule", "Bt 2.1 Socket creation error");
                tmp = null;
                onError(e.getMessage());
            }

            socket = tmp;
        }

        public void closeSocket()
        {
            try
            {
                if(socket != null)
                {
                    socket.close();
                }
                else
                {
                    onError("ConnectThread socket not created");
                }
            }
            catch(IOException e)
            {
                onError(e.getMessage());
            }
        }

        public void run()
        {
            if(socket == null)
            {
                onError("ConnectThread socket not created");
                disconnect(pendingUnit);
                return;
            }

            // socket.connect blocks until it connects or fails, which is why it runs on this
            // thread rather than the caller's.
            try
            {
                socket.connect();
                Logger.info("Bluetooth21HardwareModule", "Bt 2.1 Socket connected");
            }
            catch(Exception e1)
            {
                try
                {
                    Logger.info("Bluetooth21HardwareModule", "Bt 2.1 Socket connection error: {}", e1.getLocalizedMessage());
                    socket.close();
                }
                catch(Exception e2)
                {
                    onError(e2.getMessage());
                }

                synchronized(BluetoothHardwareModule.this)
                {
                    // A disconnect or a newer connect has closed this attempt: nothing to report.
                    if(connectThread != this) return;
                    onError(e1.getMessage());
                    disconnect(pendingUnit);
                }
                return;
            }

            synchronized(BluetoothHardwareModule.this)
            {
                // A disconnect or a newer connect has closed this attempt: its socket is not handed on.
                if(connectThread != this) return;
                // Cleared before onConnected so that onConnected does not close this newly
                // connected socket.
                connectThread = null;
                onConnected(socket, device);
            }
        }
    }

    private class ConnectedThread extends Thread
    {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;
        volatile boolean running = true;

        public ConnectedThread(BluetoothSocket socket)
        {
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // A stream failure is reported and leaves both streams null, which run then handles by
            // disconnecting.
            try
            {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            }
            catch(IOException e)
            {
                tmpIn = null;
                tmpOut = null;
                onError(e.getMessage());
            }

            this.inputStream = tmpIn;
            this.outputStream = tmpOut;
        }

        public void closeSocket()
        {
            try
            {
                if(socket != null)
                {
                    socket.close();
                }
                else
                {
                    onError("ConnectedThread socket not created");
                }
            }
            catch(IOException e)
            {
                onError(e.getMessage());
            }
        }

        public void run()
        {
            if(inputStream == null || outputStream == null)
            {
                onError("Unable to open Streams");
                disconnect(pendingUnit);
                return;
            }

            byte[] buffer = new byte[1024];
            int bytes;

            // Keep listening to the InputStream while connected
            while(this.running)
            {
                try
                {
                    // read blocks until bytes arrive; -1 means the unit closed the stream, which
                    // is turned into an IOException.
                    bytes = inputStream.read(buffer);
                    if(bytes < 0) throw new IOException("Connection closed by the unit");
                    // Copies only the bytes read, since buffer is reused by the next read; 5 bytes
                    // read gives a 5-byte array.
                    byte[] data = new byte[bytes];
                    System.arraycopy(buffer, 0, data, 0, bytes);
                    onDataReceived(data);
                }
                catch(IOException e)
                {
                    // A read ended by cancel (a disconnect) is not reported; any other read error
                    // ends the loop after reporting.
                    if(this.running)
                    {
                        Logger.error("Bluetooth21HardwareModule", "Error while reading data from unit: {}", e.getLocalizedMessage());
                        onError(e.getMessage());
                    }
                    break;
                }
            }
        }

        /* Sends data to the remote device */
        public boolean write(byte[] data)
        {
            // Any write failure is reported through onError and returns false.
            try
            {
                outputStream.write(data);
                return true;
            }
            catch(Exception e)
            {
                onError(e.getMessage());
                return false;
            }
        }

        /* Stops the read loop and closes the streams */
        public void cancel()
        {
            // Closing the streams is what ends a read that is blocked; running, cleared first, keeps
            // that ended read from being reported as an error.
            this.running = false;
            try
            {
                if(inputStream != null)
                {
                    inputStream.close();
                }
                if(outputStream != null)
                {
                    outputStream.close();
                }
            }
            catch(IOException e)
            {
                onError(e.getMessage());
            }
        }
    }

}
