/*
 * Runs the Gino plugin example end to end for a BLE unit: discovery, connection, value frames
 * decoded into onDataReceived events, disconnection, and then a second unit connected in place of
 * the first. Every check goes through the method-channel events the example records, in the order
 * Dart would receive them.
 */
package gino.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GinoConnectTest {

    private final GinoExample example = new GinoExample();

    @After
    public void tearDown() {
        example.tearDown();
    }

    /**
     * A BLE unit (Gino BLE module, V2 driver) connects, its value frames reach Dart decoded, and it disconnects;
     * connected again, it gives way to a second unit.
     */
    @Test
    public void connectValuesAndDisconnectReachDart() throws Exception {
        example.setUp();
        example.start(true);
        example.discover();
        example.connect();
        assertTrue(example.lastEvent("onGinoConnectionSuccess").contains("isConnected=true"));
        example.values();
        // Numbers arrive under doubleValue and text under stringValue, each in a list per
        // property.
        assertEquals(160.0, value("EngineTemperature", "doubleValue"));
        assertEquals(1500.0, value("EngineSpeed", "doubleValue"));
        assertEquals("WDB9634031L123456", value("TractorVIN", "stringValue"));
        example.disconnect();
        String unit = example.lastEvent("onGinoDisconnected");
        assertTrue(unit, unit.contains("isConnected=false") && unit.contains("vin=WDB9634031L123456"));

        // Connected again, it gives way to a second unit (here one that answers the handshake): the
        // first link's late end leaves the second link and its handshake alone.
        example.call("connect", GinoExample.args("serial", GinoExample.KNOWN_OBJECT));
        // await blocks until a second success event appears, because the first one is already in
        // the list.
        GinoExample.await("onGinoConnectionSuccess", () -> example.count("onGinoConnectionSuccess") > 1);
        BluetoothDevice second = UnitAdvertiser.advertise(GinoExample.REFUSING_ADDRESS, GinoExample.REFUSING);
        UnitStandIn secondUnit = new UnitStandIn(second, GinoExample.concat(GinoExample.APPLICATION_KEY, GinoExample.APPLICATION_HEADER), false);
        GinoExample.await("onGinoDiscovered OBJ2", () -> example.received("onGinoDiscovered", "serial=OBJ2"));
        GinoExample.awaitProperties("OBJ2");
        example.call("connect", GinoExample.args("serial", "OBJ2"));
        GinoExample.await("onGinoConnectionSuccess OBJ2", () -> example.received("onGinoConnectionSuccess", "serial=OBJ2"));
        // Two disconnect events are expected: the first unit's earlier one, and the one it gets
        // when OBJ2 takes over.
        assertEquals(2, example.count("onGinoDisconnected"));
        // Its link lost, the unit's bond completes again: there is no client left to connect.
        secondUnit.dropLink();
        GinoExample.await("onGinoDisconnected OBJ2", () -> example.received("onGinoDisconnected", "serial=OBJ2"));
        // A bonded broadcast is sent for the second device after its link is gone. Idling the main
        // looper delivers it, and the test passes if handling it fails nothing.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, second).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the field of the first entry for the property, taken from the earliest
     * onDataReceived event that carries it, or null if no event does. Later events for the same
     * property are never looked at.
     */
    private Object value(String property, String field) {
        for (MethodCall event : example.events) {
            List<Map<?, ?>> values = event.method.equals("onDataReceived") ? ((Map<String, List<Map<?, ?>>>) event.arguments).get(property) : null;
            if (values != null) return values.get(0).get(field);
        }
        return null;
    }
}
