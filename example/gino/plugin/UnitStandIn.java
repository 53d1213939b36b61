/*
 * Stand-in for a Gino telematics unit's Bluetooth link (the real device), on Robolectric's Bluetooth shadows: over BLE it
 * offers the unit's GATT service, over classic Bluetooth it is the far end of the phone's RFCOMM socket (ShadowUnitDevice
 * hands it the socket). On either link it answers the link handshake (128-byte challenge, the phone's 64-byte answer,
 * the encrypted "OK") with the placeholder constants the SDK holds, then the V2 session (CIAO, AUTH_CAPA_REP, AUTH_EXTRA
 * with the application key, AUTH_OK, SUPPORTED_CH_REP), records the phone's subscriptions and sends the value frames it
 * is given, and can drop (BLE) or close (classic) the link. A refusing unit sends a challenge with a wrong header.
 */
package gino.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;

import com.dralelix.sdk.core.GinoLEService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One instance per device; both attach overloads can run on it, and the link attached last owns
 * link, unlink and the handshake state.
 */
public final class UnitStandIn {

    static final UUID SERVICE = UUID.fromString("85279D3F-55E7-4963-8F34-09C40F0D935A");
    static final UUID NOTIFY = UUID.fromString("88FE7F19-B739-4029-909B-38A74465DD7B");
    static final UUID WRITE = UUID.fromString("85279D3F-55E7-4963-8F34-09C40F0D935B");
    /**
     * Standard Client Characteristic Configuration descriptor; the phone writing
     * ENABLE_NOTIFICATION_VALUE to it is what starts the BLE handshake below.
     */
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The placeholder link key, IV and header the SDK holds (PacketCipher). */
    static final byte[] LINK_KEY = ascii("AES_KEY_PLACEHOLDER_0123456789AB");
    static final byte[] IV = ascii("<IV_PLACEHOLDER>");
    static final byte[] LINK_HEADER = ascii("HEADER_PLACEHOLDER_0123456789ABC");

    /**
     * Read only by the AUTH_EXTRA step in onFrame; an array shorter than 64 bytes is zero-padded
     * there by Arrays.copyOf and copyOfRange.
     */
    private final byte[] applicationKey;
    /**
     * When true, link challenges carry a 32-byte header other than LINK_HEADER; the AUTH_EXTRA
     * challenge is unaffected.
     */
    private final boolean refuse;
    /**
     * Set by the GATT attach; the BLE link lambdas read these fields when they run, so a later
     * GATT connection redirects them.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic data;
    /** The link in use: how the unit's bytes reach the phone, and how the unit ends the link. */
    private Consumer<byte[]> link;
    private Runnable unlink;
    /**
     * Phone bytes not yet consumed, a partial handshake answer or partial frame; cleared whenever
     * a new link attaches.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * False until the phone's 64-byte answer checks out: until then writes are handled as the
     * handshake answer, afterwards as V2 frames.
     */
    private boolean linked;
    /** The secrets of the last challenge: header, d, iv, a, u (16 bytes each but the header). */
    private byte[] header, d, v, a, u;
    /** One entry per subscription frame: {channel, key}. */
    public final List<byte[]> subscriptions = new CopyOnWriteArrayList<>();

    /**
     * The unit behind {@code device}, bonded; {@code applicationKey} is the 64 bytes of the app's
     * application id (V2 key, then header).
     */
    public UnitStandIn(BluetoothDevice device, byte[] applicationKey, boolean refuse) {
        this.applicationKey = applicationKey;
        this.refuse = refuse;
        // Bonded so the phone's code finds the unit already paired.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // Every connectGatt to this device runs attach(BluetoothGatt); Java picks the overload
        // from the interceptor's parameter type.
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        // Only when the device's shadow is ShadowUnitDevice does an RFCOMM socket reach this unit;
        // otherwise only the BLE link exists.
        if (Shadow.extract(device) instanceof ShadowUnitDevice) ((ShadowUnitDevice) Shadow.extract(device)).rfcommInterceptor = this::attach;
    }

    /**
     * The system's side of an RFCOMM socket to a unit: the socket the phone opens reaches the unit's stand-in
     * (ShadowBluetoothDevice has no createInsecureRfcommSocketToServiceRecord of its own).
     */
    @Implements(BluetoothDevice.class)
    public static class ShadowUnitDevice extends ShadowBluetoothDevice {
        Consumer<BluetoothSocket> rfcommInterceptor;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            // Built without running BluetoothSocket's own constructor; uuid is ignored, so any
            // service record reaches the same unit.
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            // Runs before the socket is returned, so the unit's challenge is already waiting in
            // the input stream when the phone first reads.
            if (rfcommInterceptor != null) rfcommInterceptor.accept(socket);
            return socket;
        }
    }

    /**
     * A new RFCOMM socket to the unit: the phone's writes reach the unit, the unit's bytes go
     * through the socket's input stream, and the unit sends its challenge as the link opens.
     */
    private void attach(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = shadowOf(socket);
        // The unit's end of the pipe whose other end the phone reads as the socket's input stream.
        PipedOutputStream toPhone = shadow.getInputStreamFeeder();
        // OutputStream.write(byte[]) goes through this three-argument write, so each phone write
        // reaches onWrite as one chunk; the copy keeps it unchanged if the phone reuses its array.
        shadow.setOutputStream(new PipedOutputStream() {
            @Override
            public void write(byte[] bytes, int offset, int length) {
                onWrite(Arrays.copyOfRange(bytes, offset, offset + length));
            }
        });
        // Under the same lock as send and onWrite, so a link is never swapped while a write or
        // send is in progress; the reset makes a reconnect start again at the handshake.
        synchronized (this) {
            linked = false;
            received.reset();
            link = value -> {
                try {
                    toPhone.write(value);
                    // Flushing wakes a phone thread blocked in read.
                    toPhone.flush();
                } catch (IOException e) {
                    // Wrapped because Consumer cannot throw a checked exception; it reaches
                    // whoever called send.
                    throw new UncheckedIOException(e);
                }
            };
            unlink = () -> {
                try {
                    // Once closed and drained, the phone's reads return end of stream.
                    toPhone.close();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            };
        }
        // Over classic the challenge goes out as soon as the socket exists, whereas over BLE it
        // waits for notifications to be enabled.
        send(challenge(LINK_KEY, refuse ? new byte[32] : LINK_HEADER));
    }

    /** What the app's manifest does on a phone: binding GinoLEService reaches a running service. */
    public static void installGinoLEService() {
        Application app = RuntimeEnvironment.getApplication();
        // setupService creates the service and runs its onCreate.
        GinoLEService service = Robolectric.setupService(GinoLEService.class);
        // The binder is taken once, with a null intent, and every bind to that component receives
        // it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GinoLEService.class), service.onBind(null));
    }

    /** A new GATT connection to the unit: its service, and the unit listening to the phone's writes. */
    private void attach(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        // The unit's bytes travel as changes of this characteristic, whose UUID is the service's
        // own; NOTIFY only carries the descriptor the phone writes.
        BluetoothGattCharacteristic dataCharacteristic = new BluetoothGattCharacteristic(SERVICE, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(dataCharacteristic);
        // Lets discoverServices on this connection report the service.
        shadowOf(newGatt).addDiscoverableService(service);
        // Registers NOTIFY as a characteristic the phone may enable notifications on.
        shadowOf(newGatt).allowCharacteristicNotification(notify);
        synchronized (this) {
            gatt = newGatt;
            data = dataCharacteristic;
            // Read before setGattCallback below replaces it; read afterwards, phone would be the
            // wrapper and every forwarded event would call itself forever.
            phone = shadowOf(newGatt).getGattCallback();
            linked = false;
            received.reset();
            link = value -> {
                // Value set first, then the phone's callback is invoked on the caller's thread, so
                // it has run before send returns.
                data.setValue(value);
                phone.onCharacteristicChanged(gatt, data);
            };
            // Only the phone's callback hears of the drop; the shadow connection itself is left as
            // it was.
            unlink = () -> phone.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        }
        // The wrapper passes every shadow event on to the phone while letting the unit watch
        // descriptor and characteristic writes.
        shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                phone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                phone.onDescriptorWrite(g, descriptor, status);
                // Forwarded first so the phone sees its descriptor write complete before the
                // challenge arrives; any descriptor written with ENABLE_NOTIFICATION_VALUE
                // triggers it, other values do not.
                if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
                    send(challenge(LINK_KEY, refuse ? new byte[32] : LINK_HEADER));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                // Taken before forwarding, so onWrite gets this chunk even if the phone's callback
                // sets its next chunk on the same characteristic.
                byte[] written = characteristic.getValue();
                phone.onCharacteristicWrite(g, characteristic, status);
                onWrite(written);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
                phone.onCharacteristicChanged(g, characteristic);
            }
        });
    }

    /** Bytes from the unit: a notification on its data characteristic (BLE), or on the socket (classic). */
    private synchronized void send(byte[] value) {
        // Throws NullPointerException if no link has attached yet; synchronized so a concurrent
        // attach cannot swap link mid-send.
        link.accept(value);
    }

    /**
     * The unit ends the link: out of range over BLE (the phone's link reports a disconnection with
     * status 8, link timeout), or it closes its end of the socket (classic).
     */
    public void dropLink() {
        // Needs an attached link just like send; linked is left as is, and the next attach resets
        // it.
        unlink.run();
    }

    /** A V2 frame: 44 51 00 type length payload checksum. */
    public void sendFrame(int type, byte[] payload) {
        // Payload plus six bytes: 44 51 00 type length, payload, checksum; frame[2] stays 0 from
        // array creation.
        byte[] frame = new byte[payload.length + 6];
        frame[0] = 0x44;
        frame[1] = 0x51;
        frame[3] = (byte) type;
        // One byte, so payloads must stay under 256 bytes; 256 would be announced as 0.
        frame[4] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 5, payload.length);
        int sum = 0;
        // Checksum is the low byte of the sum of all earlier bytes: the CIAO reply 44 51 00 70 03
        // 00 01 01 sums to 266, so it ends with 0A.
        for (int i = 0; i < frame.length - 1; i++) sum += frame[i] & 0xFF;
        frame[frame.length - 1] = (byte) sum;
        send(frame);
    }

    /** A VALUES frame (48) with one record: channel, key (below 64), the data. */
    public void sendValue(int channel, int key, byte... value) {
        // sendValue(1, 2, 0x10, 0x20) builds record 01 02 02 10 20; channel and key are cut to one
        // byte each.
        byte[] record = new byte[value.length + 3];
        record[0] = (byte) channel;
        record[1] = (byte) key;
        record[2] = (byte) value.length;
        System.arraycopy(value, 0, record, 3, value.length);
        sendFrame(0x30, record);
    }

    /** The phone's writes: 16 bytes each over BLE (the last one of a message padded with zeros), whole messages over a socket. */
    private synchronized void onWrite(byte[] chunk) {
        received.write(chunk, 0, chunk.length);
        byte[] in = received.toByteArray();
        if (!linked) {
            // Over BLE the answer arrives in 16-byte chunks, so nothing happens until the fourth.
            if (in.length < 64) return;
            // Cleared before checking, so a wrong answer and any bytes past 64 are discarded;
            // linked stays false and the next 64 bytes are checked against the same challenge.
            received.reset();
            byte[] ok = ok(in);
            if (ok == null) return;
            linked = true;
            send(ok);
            return;
        }
        int start = 0;
        while (start < in.length && in[start] != 0x44) start++;
        // Needs the five header bytes and then length + 6 bytes in all, else keeps the bytes from
        // start and waits; a frame with a 10-byte payload needs 16 bytes from its 0x44.
        if (in.length - start < 5 || in.length - start < (in[start + 4] & 0xFF) + 6) {
            received.reset();
            received.write(in, start, in.length - start);
            return;
        }
        byte[] payload = Arrays.copyOfRange(in, start + 5, start + 5 + (in[start + 4] & 0xFF));
        received.reset();
        // Only one frame is handled per call; bytes after it stay in received until the next
        // write.
        received.write(in, start + payload.length + 6, in.length - start - payload.length - 6);
        // Runs under this object's lock, and its replies go out through send on the same thread.
        onFrame(in[start + 3] & 0xFF, payload);
    }

    /** The V2 session as the unit plays it. */
    private void onFrame(int type, byte[] payload) {
        switch (type) {
            case 0x70: // CIAO -> CIAO reply, version 1
                sendFrame(0x70, new byte[] {0x00, 0x01, 0x01});
                break;
            case 0x01: // INIT -> AUTH_CAPA_REP, protocol 1
                sendFrame(0x02, new byte[] {0x01});
                break;
            case 0x03: // CONTROL -> AUTH_EXTRA
                // Replaces header, d, a and u with fresh secrets under the application key, so the
                // 0x05 answer is checked against this challenge, not the link's.
                sendFrame(0x05, challenge(Arrays.copyOf(applicationKey, 32), Arrays.copyOfRange(applicationKey, 32, 64)));
                break;
            case 0x05: // the answer -> AUTH_OK, or nothing when it is wrong
                byte[] ok = ok(payload);
                if (ok != null) sendFrame(0x06, ok);
                break;
            case 0x10: // SUPPORTED_CH_REQ -> one channel, type 0xFF, id 1
                sendFrame(0x11, new byte[] {(byte) 0xFF, 0x01, 0x00});
                break;
            case 0x23: // subscribe: {channel, key}
                // Read in pairs, an odd trailing byte ignored: payload 01 05 02 07 records {1, 5}
                // and {2, 7}.
                for (int i = 0; i + 1 < payload.length; i += 2) subscriptions.add(new byte[] {payload[i], payload[i + 1]});
                break;
            default:
                break;
        }
    }

    /**
     * A challenge under {@code key}: four blocks, each encrypted from the IV, that hide the
     * header, the markers and four fresh secrets.
     */
    private byte[] challenge(byte[] key, byte[] challengeHeader) {
        SecureRandom random = new SecureRandom();
        // 32 bytes of the header are spread over the first two blocks, and ok later uses it as the
        // AES key.
        header = challengeHeader;
        d = new byte[16];
        v = new byte[16];
        a = new byte[16];
        u = new byte[16];
        random.nextBytes(d);
        random.nextBytes(v);
        random.nextBytes(a);
        random.nextBytes(u);
        // Four 32-byte blocks of 8-byte pieces; each of d, v, a and u has its two halves in two
        // different blocks.
        byte[][] blocks = {
                cat(part(header, 0), part(header, 8), part(d, 0), part(v, 0)),
                cat(ascii("UUID_ext"), part(header, 16), part(header, 24), part(a, 0)),
                cat(part(d, 8), part(u, 0), ascii("UUID_int"), part(v, 8)),
                cat(part(u, 8), ascii("uuid_EXT"), ascii("uuid_INT"), part(a, 8))};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each block is encrypted on its own from the same IV, giving 4 × 32 = 128 bytes.
        for (byte[] block : blocks) out.write(aes(Cipher.ENCRYPT_MODE, key, IV, block), 0, 32);
        return out.toByteArray();
    }

    /**
     * Checks the phone's answer (bytes 32-63 decrypt to d interleaved with its timestamp) and
     * returns "OK" under the session key (timestamp interleaved with d, IV a), or null.
     */
    private byte[] ok(byte[] answer) {
        // Only bytes 32-63 of the answer are used, decrypted with the challenge header as key and
        // u as IV; an answer under 32 bytes makes copyOfRange throw.
        byte[] mixed = aes(Cipher.DECRYPT_MODE, header, u, Arrays.copyOfRange(answer, 32, 64));
        byte[] session = new byte[32];
        for (int i = 0; i < 16; i++) {
            // Even bytes must equal d; mixed d0 t0 d1 t1 ... gives session t0 d0 t1 d1 ....
            if (mixed[2 * i] != d[i]) return null;
            session[2 * i] = mixed[2 * i + 1];
            session[2 * i + 1] = d[i];
        }
        // "OK" zero-padded to one 16-byte block, encrypted under the session key with a as IV.
        return aes(Cipher.ENCRYPT_MODE, session, a, Arrays.copyOf(ascii("OK"), 16));
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] input) {
        try {
            // NoPadding, so input must be a multiple of 16 bytes; the callers here pass 16 or 32.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(input);
        } catch (Exception e) {
            // Wraps the checked crypto exceptions; a key of a length AES rejects also ends here.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] part(byte[] bytes, int from) {
        // Eight bytes starting at from; past the array's end Arrays.copyOfRange pads with zeros.
        return Arrays.copyOfRange(bytes, from, from + 8);
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
