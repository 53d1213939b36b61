package gino.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import com.dralelix.sdk.core.GinoManager;

import configserver.ConfigServer;

import engine.FlutterEngine;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does the Flutter engine's part for the Gino plugin: attaches GinoPlugin2 to an engine and an
 * activity, sends the Dart calls, answers the permission and Bluetooth requests as the user would,
 * and prints every call and every event that comes back. The configuration server stand-in answers
 * from units.json; a device stand-in (UnitAdvertiser) advertises the units over BLE.
 */
@RunWith(RobolectricTestRunner.class)
public class GinoExample {

    static final String DATA = "example/gino/plugin/units.json";
    /** In units.json (object OBJ1, "Tractor 1", BLE, V2 driver). */
    static final String KNOWN = "GINO000000000001";
    static final String KNOWN_OBJECT = "OBJ1";
    static final String KNOWN_ADDRESS = "00:11:22:33:44:01";
    /** Not in units.json: the server answers 404. */
    static final String UNKNOWN = "GINO000000000099";
    static final String UNKNOWN_ADDRESS = "00:11:22:33:44:99";

    /** The app's own ids: the application id holds the V2 session key (bytes 0-31) and header (32-63). */
    static final String SDK_ID = "example-sdk-id";
    static final byte[] APPLICATION_KEY = "example-app-key-0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    static final byte[] APPLICATION_HEADER = "example-app-header-0123456789abc".getBytes(StandardCharsets.US_ASCII);
    static final String APPLICATION_ID = Base64.getEncoder().encodeToString(concat(APPLICATION_KEY, APPLICATION_HEADER));

    FlutterEngine<GinoPlugin2> engine;
    ConfigServer server;
    ShadowActivity.PermissionsRequest answered;
    /** Every event the Dart side received, in order. */
    final List<MethodCall> events = new CopyOnWriteArrayList<>();

    /** The scenarios in order; each is a method of its own, which the tests call too. */
    @Test
    public void run() throws Exception {
        setUp();
        start(false);
        start(true);
        discover();
    }

    /** The phone (Bluetooth LE hardware, Bluetooth off), the server, the engine and the activity. */
    void setUp() throws Exception {
        server = new ConfigServer(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8), 0);
        System.out.println("configuration server at " + server.baseUrl() + " with " + DATA);
        GinoManager.setServerUrl(server.baseUrl());
        engine = new FlutterEngine<>(new GinoPlugin2(), "ginosdk");
        shadowOf(engine.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(engine.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        engine.messenger.setDartListener("ginosdk", (call, result) -> {
            System.out.println("Dart <- " + call.method + " " + call.arguments);
            events.add(call);
        });
        engine.attachActivity();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /** Dart's start call; the user answers the permission and Bluetooth requests with {@code granted}. */
    void start(boolean granted) {
        System.out.println("-- start, the user " + (granted ? "grants" : "refuses") + " what is asked");
        int before = count("onInitialized");
        call("initialize", args("sdkId", SDK_ID, "applicationId", APPLICATION_ID));
        ShadowActivity activity = shadowOf(engine.activity);
        ShadowActivity.PermissionsRequest asked = activity.getLastRequestedPermission();
        if (asked != null && asked != answered) {
            answered = asked;
            System.out.println("   asked for " + Arrays.toString(asked.requestedPermissions) + " (code " + asked.requestCode + ")");
            int[] answers = new int[asked.requestedPermissions.length];
            Arrays.fill(answers, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (granted) shadowOf(engine.context).grantPermissions(asked.requestedPermissions);
            engine.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
        }
        ShadowActivity.IntentForResult enable;
        do {
            enable = activity.getNextStartedActivityForResult();
        } while (enable != null && enable.requestCode == GinoPlugin.PERMISSIONS_REQUEST);
        if (enable != null) {
            System.out.println("   asked for " + enable.intent.getAction() + " (code " + enable.requestCode + ")");
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(granted);
            engine.onActivityResult(enable.requestCode, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        await("onInitialized", () -> count("onInitialized") > before);
    }

    /** Two units advertise over BLE: the server knows one of them. */
    void discover() {
        System.out.println("-- discover: " + KNOWN + " (known to the server) and " + UNKNOWN + " (unknown) advertise");
        UnitAdvertiser.advertise(UNKNOWN_ADDRESS, UNKNOWN);
        UnitAdvertiser.advertise(KNOWN_ADDRESS, KNOWN);
        await("onGinoDiscovered " + KNOWN_OBJECT, () -> lastEvent("onGinoDiscovered").contains("serial=" + KNOWN_OBJECT));
        await("the lookup of " + UNKNOWN, () -> sdkLog(UNKNOWN, true));
    }

    // Below: the engine's and the Dart side's plumbing.

    void call(String method, Map<String, ?> arguments) {
        System.out.println("Dart -> " + method + " " + arguments);
        engine.call(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("   reply " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println("   reply error " + errorCode + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
                System.out.println("   reply notImplemented");
            }
        });
    }

    /** The arguments of the last event {@code method} received, as text ("" when none). */
    String lastEvent(String method) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).method.equals(method)) return String.valueOf(events.get(i).arguments);
        }
        return "";
    }

    int count(String method) {
        return (int) events.stream().filter(event -> event.method.equals(method)).count();
    }

    /** Whether the SDK has logged a line holding {@code text} (and prints those lines). */
    public static boolean sdkLog(String text, boolean print) {
        boolean found = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text) && item.type >= Log.INFO) {
                if (print) System.out.println("   log " + item.tag + ": " + item.msg);
                found = true;
            }
        }
        return found;
    }

    /** Runs the main looper (where the plugin's events are posted) until {@code done}, for at most 10 s. */
    public static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what + " within 10 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        org.junit.runner.Result result = JUnitCore.runClasses(GinoExample.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
