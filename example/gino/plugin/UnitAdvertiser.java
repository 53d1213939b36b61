/*
 * Stand-in for the Gino telematics units (the "DQIO" Bluetooth devices) as far as their advertising goes: puts each unit's
 * advert on Robolectric's Bluetooth shadows, where the running LE scans (BluetoothLeScanner.startScan) receive it,
 * and scans started later find it too; a classic unit answers the phone's
 * discovery with its name "DQIO" + serial, which the system broadcasts as BluetoothDevice.ACTION_FOUND.
 */
package gino.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.SystemClock;

import com.dralelix.sdk.core.BleUuids;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

final class UnitAdvertiser {

    /**
     * Every scan result gets this signal strength, so all advertised units look equally near.
     */
    private static final int RSSI = -60;

    /**
     * The advert a unit sends: flags, the complete local name "DQIO" (bytes 3-8), manufacturer
     * data holding the 16-character serial reversed (bytes 9-28) and the unit's service UUID
     * (bytes 29-46).
     */
    static byte[] advert(String serial) {
        // The serial must be 16 ASCII characters: the manufacturer length byte counts exactly 16
        // and the buffer has no room for more, so a longer serial makes ByteBuffer.put throw
        // BufferOverflowException.
        byte[] serialBytes = serial.getBytes(StandardCharsets.US_ASCII);
        UUID service = UUID.fromString(BleUuids.uuidSerial);
        // 47 bytes = 3 (flags) + 6 (name) + 20 (manufacturer) + 18 (service UUID); little-endian
        // so each putLong below writes its least significant byte first.
        ByteBuffer advert = ByteBuffer.allocate(47).order(ByteOrder.LITTLE_ENDIAN);
        // Each structure is a length byte counting the type byte plus the data, then the type,
        // then the data: 2 = type + one flags byte, and below 5 = type + four name bytes.
        advert.put(new byte[] {2, 0x01, 0x06});
        advert.put(new byte[] {5, 0x09}).put("DQIO".getBytes(StandardCharsets.US_ASCII));
        // 19 = type byte + the two bytes written here after it + 16 serial bytes.
        advert.put(new byte[] {19, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
        // Last character first: serial "0123456789ABCDEF" fills bytes 13-28 with
        // "FEDCBA9876543210".
        for (int i = serialBytes.length - 1; i >= 0; i--) advert.put(serialBytes[i]);
        // Low half first and each half little-endian, so the UUID's last byte lands at byte 31 and
        // its first at byte 46, the order a 128-bit UUID has in an advertisement.
        advert.put(new byte[] {17, 0x06}).putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        return advert.array();
    }

    /** The unit at {@code address} advertises {@code serial} (16 characters). */
    static BluetoothDevice advertise(String address, String serial) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        byte[] advert = advert(serial);
        // Parsing the bytes back gives the same ScanRecord (name, service UUIDs, manufacturer
        // data) that scanning code reads from a real advert.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advert), RSSI, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Kept on the shadow scanner so scans started after this call also report the unit.
        scanner.addScanResult(result);
        // Iterates a copy so a callback that stops or starts a scan inside onScanResult does not
        // change the collection being walked.
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return device;
    }

    /** The classic unit at {@code address} answers a running discovery: the system's ACTION_FOUND broadcast. */
    static BluetoothDevice found(String address, String serial) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The name is set on the device's shadow as well, so getName on this device agrees with
        // EXTRA_NAME.
        shadowOf(device).setName("DQIO" + serial);
        // Sent whether or not the phone has started a discovery.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_NAME, "DQIO" + serial));
        return device;
    }
}
