/*
 * Bridges the Flutter channel and the Gino SDK. onMethodCall stores the ids and starts a start-up
 * chain that checks permissions, Bluetooth and, below Android 12, location services; each missing
 * item opens a system prompt whose result re-enters the chain through onPermissionsResult or
 * onActivityResult. Once everything is on, continueStart creates the manager and reports success
 * to Dart. The ModuleCallback methods keep the units and VIN maps current and forward each event
 * to DartChannel, and connect and disconnect look units up in that map by serial.
 */
package gino.plugin;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Pair;

import com.dralelix.sdk.core.DataValue;
import com.dralelix.sdk.core.DqError;
import com.dralelix.sdk.core.DraleLixUnitWrapper;
import com.dralelix.sdk.core.GinoManager;
import com.dralelix.sdk.core.GinoModule;
import com.dralelix.sdk.core.ModuleCallback;
import com.dralelix.sdk.core.NullDeviceListener;
import com.dralelix.sdk.util.Logger;

import gino.plugin.bridge.DartChannel;
import gino.plugin.bridge.Serializers;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the Dart calls of the "ginosdk" channel and turns the SDK's callbacks into Dart events.
 * Dart calls: "initialize" {sdkId, applicationId, authKey?} starts the SDK after the runtime
 * permissions and Bluetooth (and, before Android 12, location services) are granted, and ends
 * in onInitialized true or false; "connect" {serial} and "disconnect" {serial} act on a
 * discovered unit and answer whether the request was sent.
 */
public final class GinoPlugin implements MethodChannel.MethodCallHandler, ModuleCallback {

    private static final String TAG = "GinoPlugin";

    /**
     * Request codes carried by the permission and activity requests; they must stay distinct so
     * that the three results can be told apart.
     */
    static final int PERMISSIONS_REQUEST = 5555;
    static final int ENABLE_BLUETOOTH_REQUEST = 5556;
    static final int LOCATION_SETTINGS_REQUEST = 5557;

    private final DartChannel dartChannel;
    private final Context context;

    /**
     * Null until continueStart finishes, so connect and disconnect answer false until then.
     */
    private GinoManager manager;
    /**
     * Stored by initialize and read only in continueStart, which may run much later after the
     * prompts; a later initialize overwrites them.
     */
    private String sdkId;
    private String applicationId;

    /**
     * Units by serial, as last reported, and the latest TractorVIN value of each.
     */
    private final Map<String, DraleLixUnitWrapper> units = new ConcurrentHashMap<>();
    private final Map<String, String> vins = new ConcurrentHashMap<>();

    public GinoPlugin(DartChannel dartChannel, Context context) {
        this.dartChannel = dartChannel;
        this.context = context;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "initialize":
                // call.argument gives null for a missing key; authKey is optional and is set only
                // when present.
                sdkId = call.argument("sdkId");
                applicationId = call.argument("applicationId");
                String authKey = call.argument("authKey");
                if (authKey != null)
                    GinoManager.setAuthKey(authKey);
                // Dart is answered at once, before any prompt; the real outcome arrives later
                // through sendInitialized.
                result.success(null);
                requestPermissions();
                break;
            case "connect": {
                // An unknown serial or an SDK that has not started gives false; the && order calls
                // manager.connect only when both are non-null.
                DraleLixUnitWrapper unit = units.get((String) call.argument("serial"));
                result.success(manager != null && unit != null && manager.connect(unit));
                break;
            }
            case "disconnect": {
                DraleLixUnitWrapper unit = units.get((String) call.argument("serial"));
                result.success(manager != null && unit != null && manager.disconnect(unit));
                break;
            }
            default:
                result.notImplemented();
        }
    }

    /**
     * Result of the permission request (5555).
     */
    public void onPermissionsResult(boolean allGranted) {
        // Success goes on to the Bluetooth and location checks without checking the permissions
        // again.
        if (allGranted)
            continueStart();
        else
            dartChannel.sendInitialized(false);
    }

    /**
     * Result of the Bluetooth (5556) or location services (5557) request.
     */
    public void onActivityResult(boolean ok) {
        // Trace below Android 12 with Bluetooth and location off: continueStart sends request
        // 5556, and ok re-enters continueStart, which now finds location off and sends 5557; ok
        // re-enters again and the manager is created.
        if (ok)
            continueStart();
        else
            dartChannel.sendInitialized(false);
    }

    private static String[] requiredPermissions() {
        // From Android 12, Bluetooth scanning and connecting need BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT; earlier versions need fine location for scans.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private void requestPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : requiredPermissions()) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (missing.isEmpty()) {
            continueStart();
            return;
        }
        // Only the missing permissions are requested; without an activity no prompt can be shown,
        // so start-up fails.
        Activity activity = GinoPlugin2.getActivity();
        if (activity == null) {
            dartChannel.sendInitialized(false);
            return;
        }
        activity.requestPermissions(missing.toArray(new String[0]), PERMISSIONS_REQUEST);
    }

    /**
     * Asks for what is still off (Bluetooth, then location services where scanning needs them),
     * one request at a time, and starts the SDK once everything is on.
     */
    private void continueStart() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter is null on devices without Bluetooth.
        if (adapter == null) {
            dartChannel.sendLog("Bluetooth is not available");
            dartChannel.sendInitialized(false);
            return;
        }
        Activity activity = GinoPlugin2.getActivity();
        if (!adapter.isEnabled()) {
            if (activity == null)
                dartChannel.sendInitialized(false);
            else
                activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ENABLE_BLUETOOTH_REQUEST);
            return;
        }
        // Location services are checked only below Android 12, in line with the permissions asked
        // for there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !isLocationEnabled()) {
            if (activity == null)
                dartChannel.sendInitialized(false);
            else
                activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_SETTINGS_REQUEST);
            return;
        }
        // This object is passed as the ModuleCallback, so SDK events come back to the methods
        // below.
        manager = GinoModule.getDefaultInstance(context, this, new NullDeviceListener(), sdkId, applicationId);
        dartChannel.sendLog("Gino SDK started");
        dartChannel.sendInitialized(true);
    }

    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being on is enough.
        return locationManager != null
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    private String vinOf(DraleLixUnitWrapper unit) {
        // Null until a TractorVIN value has arrived for the serial, so early events carry a null
        // VIN.
        return vins.get(unit.getSerialNumber());
    }

    //region ModuleCallback

    @Override
    public void onUnitAvailable(DraleLixUnitWrapper unit) {
        // Replaces any earlier wrapper for the serial; entries are never removed, so a
        // disconnected unit can still be connected again by serial.
        units.put(unit.getSerialNumber(), unit);
        dartChannel.sendLog("Discovered " + Serializers.description(unit));
        dartChannel.sendDiscovered(unit, vinOf(unit));
    }

    @Override
    public void onUnitConnected(DraleLixUnitWrapper unit) {
        units.put(unit.getSerialNumber(), unit);
        dartChannel.sendLog("Connected " + Serializers.description(unit));
        dartChannel.sendConnected(unit, vinOf(unit));
    }

    @Override
    public void onUnitDisconnected(DraleLixUnitWrapper unit) {
        dartChannel.sendLog("Disconnected " + Serializers.description(unit));
        dartChannel.sendDisconnected(unit, vinOf(unit));
    }

    @Override
    public void onAcknowledged(DraleLixUnitWrapper unit, DqError status) {
        dartChannel.sendLog("Connection failed " + Serializers.description(unit) + ": " + status.message);
        dartChannel.sendConnectionFailed(unit, vinOf(unit), status);
    }

    /**
     * An error of no one unit.
     */
    @Override
    public void onMessage(DqError status) {
        dartChannel.sendLog("Error " + status.code + ": " + status.message);
        // The error belongs to no unit, so the unit and VIN are sent as null.
        dartChannel.sendConnectionFailed(null, null, status);
    }

    @Override
    public void onPropertiesLoaded(DraleLixUnitWrapper unit, Map<String, List<DataValue>> entries) {
        List<DataValue> vin = entries.get(GinoModule.MessageType.TractorVIN.getName());
        // The last value in the list is taken as the newest, and a value without text leaves the
        // previous VIN in place.
        if (vin != null && !vin.isEmpty() && vin.get(vin.size() - 1).getText() != null)
            vins.put(unit.getSerialNumber(), vin.get(vin.size() - 1).getText());
        // The whole map is forwarded whether or not it holds a VIN.
        dartChannel.sendDataReceived(entries);
    }

    @Override
    public void onDataReceived(DraleLixUnitWrapper unit, byte[] data) {
        dartChannel.sendLog("Data from " + Serializers.description(unit) + ": " + data.length + " bytes");
    }

    @Override
    public void onValuesReceived(DraleLixUnitWrapper unit, List<Pair<String, DataValue>> valuesList) {
        dartChannel.sendLog("Values from " + Serializers.description(unit) + ": " + valuesList.size());
    }

    @Override
    public void onTimestamp(DraleLixUnitWrapper unit, int timestamp, Date date) {
        Logger.verbose(TAG, "{} received {} bytes at {}", unit.getSerialNumber(), timestamp, date);
    }

    @Override
    public void onProgress(int done, int total) {
        dartChannel.sendLog("Progress " + done + "/" + total);
    }

    @Override
    public void onStarted() {
        dartChannel.sendLog("Started");
    }

    @Override
    public void onStatusCode(int code) {
        dartChannel.sendLog("Status " + code);
    }

    @Override
    public void onError(Error error) {
        dartChannel.sendLog("Error: " + error.getMessage());
    }

    //endregion
}
