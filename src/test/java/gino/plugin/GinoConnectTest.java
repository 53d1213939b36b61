package gino.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GinoConnectTest {

    private final GinoExample example = new GinoExample();

    @After
    public void tearDown() {
        example.tearDown();
    }

    /** A BLE unit (Gino BLE module, V2 driver) connects, its value frames reach Dart decoded, and it disconnects. */
    @Test
    public void connectValuesAndDisconnectReachDart() throws Exception {
        example.setUp();
        example.start(true);
        example.discover();
        example.connect();
        assertTrue(example.lastEvent("onGinoConnectionSuccess").contains("isConnected=true"));
        example.values();
        assertEquals(160.0, value("EngineTemperature", "doubleValue"));
        assertEquals(1500.0, value("EngineSpeed", "doubleValue"));
        assertEquals("WDB9634031L123456", value("TractorVIN", "stringValue"));
        example.disconnect();
        String unit = example.lastEvent("onGinoDisconnected");
        assertTrue(unit, unit.contains("isConnected=false") && unit.contains("vin=WDB9634031L123456"));
    }

    private Object value(String property, String field) {
        for (MethodCall event : example.events) {
            List<Map<?, ?>> values = event.method.equals("onDataReceived") ? ((Map<String, List<Map<?, ?>>>) event.arguments).get(property) : null;
            if (values != null) return values.get(0).get(field);
        }
        return null;
    }
}
