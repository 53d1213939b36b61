/*
 * Runs discovery in the Gino plugin example and checks which units reach Dart as onGinoDiscovered
 * events and as onGinoLog text.
 */
package gino.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GinoDiscoveryTest {

    private final GinoExample example = new GinoExample();

    @After
    public void tearDown() {
        example.tearDown();
    }

    /** The known unit reaches Dart with its object's name and id, and as log text; the unknown one (404) does not. */
    @Test
    public void discoversTheKnownUnitOnly() throws Exception {
        example.setUp();
        example.start(true);
        example.discover();
        assertEquals(2, example.count("onGinoDiscovered")); // OBJ1 (BLE) and OBJ3 (the server's MQTT list)
        // The event text carries the object's name from the server together with the serial it was
        // found under.
        assertTrue(example.received("onGinoDiscovered", "name=Tractor 1, serial=" + GinoExample.KNOWN_OBJECT));
        assertTrue(example.received("onGinoLog", "Discovered Tractor 1 [+ -]")); // SDK events reach Dart as log text
    }
}
