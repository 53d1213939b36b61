/*
 * Runs the Gino plugin's Dart-facing scenarios end to end under Robolectric, printing each call
 * and each event. setUp builds the configuration server from units.json, points GinoManager at it,
 * creates a FlutterEngine for GinoPlugin2 and records every event Dart receives in events. run
 * then calls the scenarios in one fixed order, because each one relies on state the earlier ones
 * leave: granted permissions, discovered units, the connected UnitStandIn. Scenarios talk to the
 * plugin only through call and watch it through events and the Robolectric log. await drives the
 * main looper until a condition holds or 10 s pass. The GPRS scenario also needs an MQTT broker
 * running locally on port 1883.
 */
package gino.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import com.dralelix.sdk.core.GinoManager;

import configserver.ConfigServer;

import engine.FlutterEngine;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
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
 * from units.json; a device stand-in (UnitAdvertiser) advertises the units over BLE, and the unit
 * stand-in (UnitStandIn) answers the connect (link handshake, V2 session) and sends value frames; a classic
 * Bluetooth unit is found by the phone's discovery and answers on an RFCOMM socket (UnitStandIn.ShadowUnitDevice).
 * The GPRS scenario needs an MQTT broker on 127.0.0.1:1883 (e.g. Debian's mosquitto); a Paho client
 * publishes there in the GPRS unit's place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnitStandIn.ShadowUnitDevice.class)
public class GinoExample {

    /**
     * Paths.get resolves this relative to the working directory, so the run must start from the
     * directory that holds example.
     */
    static final String DATA = "example/gino/plugin/units.json";
    /** In units.json (object OBJ1, "Tractor 1", BLE, V2 driver). */
    static final String KNOWN = "GINO000000000001";
    static final String KNOWN_OBJECT = "OBJ1";
    static final String KNOWN_ADDRESS = "00:11:22:33:44:01";
    /** In units.json (object OBJ2, "Tractor 2"); its unit refuses the link handshake. */
    static final String REFUSING = "GINO000000000002";
    static final String REFUSING_ADDRESS = "00:11:22:33:44:02";
    /** Not in units.json: the server answers 404. */
    static final String UNKNOWN = "GINO000000000099";
    static final String UNKNOWN_ADDRESS = "00:11:22:33:44:99";
    /** In units.json (object OBJ3, "Truck 3", MQTT hardware module 3, GPRS driver 2); the server's MQTT list names it. */
    static final String GPRS_OBJECT = "OBJ3";
    /** In units.json (object OBJ4, "Tractor 4", classic Bluetooth hardware module 2, V2 driver). */
    static final String CLASSIC = "GINO000000000004";
    static final String CLASSIC_ADDRESS = "00:11:22:33:44:04";
    /** The MQTT broker the GPRS unit publishes on: a local one (mosquitto -d -p 1883). */
    static final String BROKER = "tcp://127.0.0.1:1883";

    /** The app's own ids: the application id holds the V2 session key (bytes 0-31) and header (32-63). */
    static final String SDK_ID = "example-sdk-id";
    /**
     * Key and header are 32 ASCII bytes each ("example-app-key-" is 16 plus 16 hex digits), so
     * together they fill the 64 bytes the comment above describes.
     */
    static final byte[] APPLICATION_KEY = "example-app-key-0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    static final byte[] APPLICATION_HEADER = "example-app-header-0123456789abc".getBytes(StandardCharsets.US_ASCII);
    /**
     * 64 bytes in Base64 make 21 full groups plus one byte, which gives 84 + 4 = 88 characters
     * ending in "==".
     */
    static final String APPLICATION_ID = Base64.getEncoder().encodeToString(concat(APPLICATION_KEY, APPLICATION_HEADER));

    FlutterEngine<GinoPlugin2> engine;
    ConfigServer server;
    /**
     * Holds the last permission request already answered, so a later start does not answer the
     * same request again.
     */
    ShadowActivity.PermissionsRequest answered;
    /** Every event the Dart side received, in order. */
    final List<MethodCall> events = new CopyOnWriteArrayList<>();
    /**
     * Set in connect and replaced in classic. values, disconnect and lostLink use the one from
     * connect.
     */
    UnitStandIn unit;

    /** The scenarios in order; each is a method of its own, which the tests call too. */
    @Test
    public void run() throws Exception {
        // The order matters: the refused start comes before the granted one, connect needs the
        // unit found in discover, and lostLink reconnects that same unit.
        setUp();
        start(false);
        start(true);
        discover();
        connect();
        values();
        disconnect();
        lostLink();
        refusedConnect();
        gprs();
        classic();
    }

    /** The phone (Bluetooth LE hardware, Bluetooth off), the server, the engine and the activity. */
    void setUp() throws Exception {
        // Port 0 is passed to ConfigServer, and its real address is read back through baseUrl.
        server = new ConfigServer(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8), 0);
        System.out.println("configuration server at " + server.baseUrl() + " with " + DATA);
        // The server URL is set before the plugin is created or initialized.
        GinoManager.setServerUrl(server.baseUrl());
        engine = new FlutterEngine<>(new GinoPlugin2(), "ginosdk");
        shadowOf(engine.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(engine.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Bluetooth starts off, so start's enable request is part of the flow.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The Dart listener is registered before the activity is attached, so no event the plugin
        // sends from then on is missed.
        engine.messenger.setDartListener("ginosdk", (call, result) -> {
            System.out.println("Dart <- " + call.method + " " + call.arguments);
            events.add(call);
        });
        engine.attachActivity();
        UnitStandIn.installGinoLEService();
    }

    @After
    public void tearDown() {
        // server is null when setUp failed before creating it.
        if (server != null) server.stop();
    }

    /** Dart's start call; the user answers the permission and Bluetooth requests with {@code granted}. */
    void start(boolean granted) {
        System.out.println("-- start, the user " + (granted ? "grants" : "refuses") + " what is asked");
        // The count is taken before the call, so only an onInitialized sent after this call
        // satisfies the await at the end.
        int before = count("onInitialized");
        call("initialize", args("sdkId", SDK_ID, "applicationId", APPLICATION_ID));
        ShadowActivity activity = shadowOf(engine.activity);
        ShadowActivity.PermissionsRequest asked = activity.getLastRequestedPermission();
        // getLastRequestedPermission keeps returning the last request. If the plugin does not ask
        // again on the second start, it returns the already-answered object, which is skipped.
        if (asked != null && asked != answered) {
            answered = asked;
            System.out.println("   asked for " + Arrays.toString(asked.requestedPermissions) + " (code " + asked.requestCode + ")");
            int[] answers = new int[asked.requestedPermissions.length];
            Arrays.fill(answers, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            // The grant is made on the shadow application before the result is delivered, so a
            // permission check the plugin makes afterwards agrees with the answers.
            if (granted) shadowOf(engine.context).grantPermissions(asked.requestedPermissions);
            engine.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
        }
        ShadowActivity.IntentForResult enable;
        do {
            // getNextStartedActivityForResult consumes entries. Those with
            // GinoPlugin.PERMISSIONS_REQUEST are dropped until the first other one, or none, is
            // left.
            enable = activity.getNextStartedActivityForResult();
        } while (enable != null && enable.requestCode == GinoPlugin.PERMISSIONS_REQUEST);
        if (enable != null) {
            System.out.println("   asked for " + enable.intent.getAction() + " (code " + enable.requestCode + ")");
            // The adapter's state is changed before the result is delivered, so a plugin that
            // checks the adapter on RESULT_OK sees it enabled.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(granted);
            engine.onActivityResult(enable.requestCode, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        await("onInitialized", () -> count("onInitialized") > before);
    }

    /** Two units advertise over BLE: the server knows one of them. The server's MQTT list names the GPRS unit. */
    void discover() {
        System.out.println("-- discover: " + KNOWN + " (known to the server) and " + UNKNOWN + " (unknown) advertise;"
                + " the server's MQTT list names the unit of " + GPRS_OBJECT);
        // The unknown unit advertises first. Its lookup is then confirmed through the log, since
        // the test waits for no event for it.
        UnitAdvertiser.advertise(UNKNOWN_ADDRESS, UNKNOWN);
        UnitAdvertiser.advertise(KNOWN_ADDRESS, KNOWN);
        await("onGinoDiscovered " + KNOWN_OBJECT, () -> received("onGinoDiscovered", "serial=" + KNOWN_OBJECT));
        await("onGinoDiscovered " + GPRS_OBJECT, () -> received("onGinoDiscovered", "serial=" + GPRS_OBJECT));
        // sdkLog prints the matching log lines the moment they are found.
        await("the lookup of " + UNKNOWN, () -> sdkLog(UNKNOWN, true));
    }

    /** Dart connects the discovered unit: its stand-in answers the link handshake and the V2 session. */
    void connect() {
        System.out.println("-- connect " + KNOWN_OBJECT + ": the unit answers the link handshake and the V2 session");
        // The third argument false makes a unit that completes the handshake, while refusedConnect
        // passes true. The unit is created before connect so the device answers when the SDK dials
        // it.
        unit = new UnitStandIn(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(KNOWN_ADDRESS),
                concat(APPLICATION_KEY, APPLICATION_HEADER), false);
        // connect is sent only after the object's properties have been logged as received.
        awaitProperties(KNOWN_OBJECT);
        call("connect", args("serial", KNOWN_OBJECT));
        await("onGinoConnectionSuccess", () -> count("onGinoConnectionSuccess") > 0);
    }

    /** The SDK subscribes the unit's three properties; the unit sends one value frame for each. */
    void values() {
        // The unit's subscription list is filled by the SDK's subscribe requests. Sending values
        // earlier could reach properties not yet subscribed.
        await("the subscriptions", () -> unit.subscriptions.size() == 3);
        System.out.println("-- values: the unit subscribed " + unit.subscriptions.size() + " properties and sends "
                + "EngineTemperature 03 20 (800 * 0.25 - 40), EngineSpeed 05 DC (1500) and TractorVIN");
        // Keys 5, 6 and 7 go with EngineTemperature, EngineSpeed and TractorVIN, in the order
        // value is called. Example: 0x03 0x20 is raw 800, and 0x05 0xDC is 1500.
        value(5, new byte[] {0x03, 0x20}, "EngineTemperature");
        value(6, new byte[] {0x05, (byte) 0xDC}, "EngineSpeed");
        value(7, "WDB9634031L123456".getBytes(StandardCharsets.US_ASCII), "TractorVIN");
    }

    private void value(int key, byte[] data, String property) {
        int before = count("onDataReceived");
        unit.sendValue(1, key, data);
        // A new onDataReceived alone is not enough: the latest one must also name the expected
        // property.
        await("onDataReceived " + property, () -> count("onDataReceived") > before && lastEvent("onDataReceived").contains(property));
    }

    /** Dart disconnects the unit; the event carries the unit's last VIN. */
    void disconnect() {
        System.out.println("-- disconnect " + KNOWN_OBJECT);
        call("disconnect", args("serial", KNOWN_OBJECT));
        await("onGinoDisconnected", () -> count("onGinoDisconnected") > 0);
    }

    /** Dart connects the unit again, then the unit goes out of range. */
    void lostLink() {
        System.out.println("-- connect " + KNOWN_OBJECT + " again, then the unit goes out of range");
        // The count is taken before reconnecting, so the await below needs a disconnect caused by
        // dropLink and not the earlier explicit one.
        int before = count("onGinoDisconnected");
        call("connect", args("serial", KNOWN_OBJECT));
        // More than 1, since the first connect already produced one onGinoConnectionSuccess.
        await("onGinoConnectionSuccess", () -> count("onGinoConnectionSuccess") > 1);
        unit.dropLink();
        await("onGinoDisconnected", () -> count("onGinoDisconnected") > before);
    }

    /** A second unit is discovered, but its challenge does not carry the header the SDK expects. */
    void refusedConnect() {
        System.out.println("-- connect OBJ2: its unit (" + REFUSING + ") sends a challenge the SDK cannot verify");
        // advertise returns the advertised device, which the refusing unit is built on, and true
        // makes it refuse. The unit needs no field, since nothing is sent to it later.
        new UnitStandIn(UnitAdvertiser.advertise(REFUSING_ADDRESS, REFUSING), concat(APPLICATION_KEY, APPLICATION_HEADER), true);
        await("onGinoDiscovered OBJ2", () -> received("onGinoDiscovered", "serial=OBJ2"));
        awaitProperties("OBJ2");
        call("connect", args("serial", "OBJ2"));
        await("the refused challenge", () -> sdkLog("compute password failed", false));
        System.out.println("   the SDK gives up on the challenge; 15 s later (Robolectric's clock) the connect times out");
        // idleFor moves Robolectric's clock 16 s, past the 15 s timeout, and runs the tasks due by
        // then without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        await("onGinoConnectionFailed", () -> count("onGinoConnectionFailed") > 0);
    }

    /**
     * Dart connects the GPRS unit over the local MQTT broker; the unit publishes "1450" on
     * OBJ3/EngineSpeed (retained, so the broker hands it on when the SDK subscribes), then Dart
     * disconnects it. On a device the app's manifest declares Paho's MqttService; here it is bound by hand.
     */
    void gprs() throws Exception {
        System.out.println("-- GPRS: connect " + GPRS_OBJECT + " over the MQTT broker at " + BROKER
                + "; its unit publishes EngineSpeed 1450 on " + GPRS_OBJECT + "/EngineSpeed");
        // The broker URL is set before connect, so the GPRS connection uses it.
        GinoManager.setBrokerUrl(BROKER);
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        // Robolectric has no manifest service to bind, so binding to MqttService's component
        // returns the binder of the service built here.
        shadowOf(engine.context).setComponentNameAndServiceForBindService(
                new ComponentName(engine.context, MqttService.class), service.onBind(new Intent()));
        MqttClient gprsUnit = new MqttClient(BROKER, MqttClient.generateClientId(), new MemoryPersistence());
        gprsUnit.connect();
        // QoS 0 with retained set: the broker keeps the message and delivers it to the SDK's later
        // subscription.
        gprsUnit.publish(GPRS_OBJECT + "/EngineSpeed", "1450".getBytes(StandardCharsets.US_ASCII), 0, true);
        awaitProperties(GPRS_OBJECT);
        call("connect", args("serial", GPRS_OBJECT));
        await("onGinoConnectionSuccess " + GPRS_OBJECT, () -> received("onGinoConnectionSuccess", "serial=" + GPRS_OBJECT));
        await("onDataReceived EngineSpeed 1450", () -> received("onDataReceived", "stringValue=1450"));
        call("disconnect", args("serial", GPRS_OBJECT));
        await("onGinoDisconnected " + GPRS_OBJECT, () -> received("onGinoDisconnected", "serial=" + GPRS_OBJECT));
        // An empty retained payload removes the retained message from the broker, so a later run
        // does not receive the old 1450 at once.
        gprsUnit.publish(GPRS_OBJECT + "/EngineSpeed", new byte[0], 0, true);
        gprsUnit.disconnect();
    }

    /** A classic Bluetooth unit answers the phone's discovery; Dart connects it, then the unit closes the link. */
    void classic() {
        System.out.println("-- classic Bluetooth: " + CLASSIC + " answers the discovery; connect OBJ4, then the unit closes the link");
        // found makes the unit answer the phone's classic discovery, and the unit is kept so
        // dropLink can close its link.
        unit = new UnitStandIn(UnitAdvertiser.found(CLASSIC_ADDRESS, CLASSIC), concat(APPLICATION_KEY, APPLICATION_HEADER), false);
        await("onGinoDiscovered OBJ4", () -> received("onGinoDiscovered", "serial=OBJ4"));
        awaitProperties("OBJ4");
        call("connect", args("serial", "OBJ4"));
        await("onGinoConnectionSuccess OBJ4", () -> received("onGinoConnectionSuccess", "serial=OBJ4"));
        unit.dropLink();
        await("onGinoDisconnected OBJ4", () -> received("onGinoDisconnected", "serial=OBJ4"));
    }

    /** The SDK connects an object's units once their configuration (the properties) has arrived. */
    static void awaitProperties(String object) {
        // The readiness signal is the SDK's log line that starts with "DQObject (" plus the object
        // id and contains "received". It is scanned across the whole Robolectric log.
        await("the properties of " + object, () -> ShadowLog.getLogs().stream()
                .anyMatch(item -> item.msg.startsWith("DQObject (" + object + ")") && item.msg.contains("received")));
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
        // Searching from the end returns the latest matching event. The text is the arguments'
        // String.valueOf, so a null argument gives "null".
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).method.equals(method)) return String.valueOf(events.get(i).arguments);
        }
        return "";
    }

    int count(String method) {
        return (int) events.stream().filter(event -> event.method.equals(method)).count();
    }

    /** Whether an event {@code method} whose arguments hold {@code text} was received. */
    boolean received(String method, String text) {
        return events.stream().anyMatch(event -> event.method.equals(method) && String.valueOf(event.arguments).contains(text));
    }

    /** Whether the SDK has logged a line holding {@code text} (and prints those lines). */
    public static boolean sdkLog(String text, boolean print) {
        boolean found = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only INFO and higher are matched, so debug and verbose lines never count. The whole
            // log is scanned again on every call.
            if (item.msg != null && item.msg.contains(text) && item.type >= Log.INFO) {
                if (print) System.out.println("   log " + item.tag + ": " + item.msg);
                found = true;
            }
        }
        return found;
    }

    /** Runs the main looper (where the plugin's events are posted) until {@code done}, for at most 10 s. */
    public static void await(String what, BooleanSupplier done) {
        // The 10 s limit uses the wall clock, not Robolectric's clock, which only idleFor moves.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idle runs the main-looper tasks that are due now, which is where the plugin's events
            // are posted. Without it, the predicate would never see them.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what + " within 10 s");
            try {
                // The 20 ms pause gives background threads (sockets, HTTP, MQTT) time before the
                // next poll.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Arguments must come in key/value pairs with String keys. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static byte[] concat(byte[] a, byte[] b) {
        // copyOf pads a to the combined length with zeros, and arraycopy fills the tail with b.
        // Two 32-byte arrays give 64 bytes.
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        org.junit.runner.Result result = JUnitCore.runClasses(GinoExample.class);
        // Each failure's trace is printed to stderr, since no IDE or build tool shows it here. The
        // exit code tells whether every scenario passed.
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
