package com.dralelix.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;

import configserver.ConfigServer;

import engine.FlutterEngine;

import gino.plugin.GinoExample;
import gino.plugin.GinoPlugin2;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * A GPRS unit through the plugin: the server names hardware module 3 (MQTT) and driver 2 (GPRS);
 * what the unit publishes on the local broker (127.0.0.1:1883) reaches Dart as onDataReceived.
 */
@RunWith(RobolectricTestRunner.class)
public class GprsDriverTest {

    /**
     * One unit, GPRS0001, is bound to object OBJ3 with hardware module 3 and driver 2, and has a
     * single property, EngineSpeed. The objects list names OBJ3 "Truck 3".
     */
    private static final String DATA = "{'units':[{'serialNumber':'GPRS0001','objectId':'OBJ3','hwModules':[3],"
            + "'driverModules':[2],'configuration':{'objectProperties':[{'propertyName':'EngineSpeed',"
            + "'propertyReadConf':{'identifier':6,'payloadLen':2,'dataType':0},'channel':{'type':0,'id':1}}]}}],"
            + "'objects':[{'serialNumber':'OBJ3','objectName':'Truck 3'}]}";
    /**
     * The topic is the object id, then the property name.
     */
    private static final String TOPIC = "OBJ3/EngineSpeed";

    /**
     * Calls arrive from SDK threads, so a copy-on-write list lets the test threads read it while
     * calls are added.
     */
    private final List<MethodCall> events = new CopyOnWriteArrayList<>();
    private FlutterEngine<GinoPlugin2> engine;
    private ConfigServer server;
    private MqttClient unit;

    @Before
    public void setUp() throws Exception {
        server = new ConfigServer(DATA, 0);
        GinoManager.setServerUrl(server.baseUrl());
        // The static broker URL must be set before the plugin builds its MQTT hardware module.
        MqttHardwareModule.brokerUrl = "tcp://127.0.0.1:1883";
        unit = new MqttClient(MqttHardwareModule.brokerUrl, MqttClient.generateClientId(), new MemoryPersistence());
        unit.connect();
        engine = new FlutterEngine<>(new GinoPlugin2(), "ginosdk");
        // Granting the scan and connect permissions and enabling the adapter lets initialize start
        // scanning.
        shadowOf(engine.context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The Paho Android client binds to MqttService, so Robolectric is told to hand back this
        // created service for that component.
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(engine.context).setComponentNameAndServiceForBindService(
                new ComponentName(engine.context, MqttService.class), service.onBind(new Intent()));
        // Every method call the plugin sends to Dart is recorded.
        engine.messenger.setDartListener("ginosdk", (call, result) -> events.add(call));
    }

    @After
    public void tearDown() throws Exception {
        // An empty retained publish clears the retained value on the broker, so the next run does
        // not receive 1450 again.
        unit.publish(TOPIC, new byte[0], 0, true);
        unit.disconnect();
        server.stop();
    }

    private void call(String method, String key, String value) {
        // Results are ignored, and the test judges progress only by the calls sent to Dart.
        engine.call(method, Map.of(key, value), new MethodChannel.Result() {
            public void success(Object result) { }
            public void error(String code, String message, Object details) { }
            public void notImplemented() { }
        });
    }

    private void await(String method, String text) {
        // Matches on the method name and on text within the arguments' string form.
        GinoExample.await(method + " " + text, () -> events.stream()
                .anyMatch(e -> e.method.equals(method) && String.valueOf(e.arguments).contains(text)));
    }

    /** Connect, two values (a malformed message between them is dropped; the connect timeout passes), disconnect. */
    @Test
    public void brokerMessagesReachDart() throws Exception {
        unit.publish(TOPIC, "1450".getBytes(), 0, true); // retained: the broker hands it on at subscription
        call("initialize", "sdkId", "test-sdk");
        await("onGinoDiscovered", "serial=OBJ3");
        // Connecting before the configuration has loaded would leave no property to subscribe to.
        GinoExample.await("the properties of OBJ3", () -> !CoreRegistry.MAIN_INSTANCE.getObject("OBJ3").getProperties().isEmpty());
        call("connect", "serial", "OBJ3");
        await("onGinoConnectionSuccess", "serial=OBJ3");
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS); // the connect's 10 s timeout ends nothing once connected
        await("onDataReceived", "stringValue=1450");
        unit.publish(TOPIC, "1/2".getBytes(), 0, false); // "OBJ3/EngineSpeed/1/2": four parts
        unit.publish(TOPIC, "1500".getBytes(), 0, false);
        await("onDataReceived", "stringValue=1500");
        // Exactly two data calls arrive, 1450 and 1500, because the malformed message is dropped.
        assertEquals(2, events.stream().filter(e -> e.method.equals("onDataReceived")).count());
        // No disconnect was sent after the connect timeout passed.
        assertEquals(0, events.stream().filter(e -> e.method.equals("onGinoDisconnected")).count());
        call("disconnect", "serial", "OBJ3");
        await("onGinoDisconnected", "serial=OBJ3");
    }
}
