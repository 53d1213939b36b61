/*
 * Runs the Gino plugin example against a classic Bluetooth unit, with UnitStandIn's shadow in
 * place of the device, and checks the connect and disconnect events that reach Dart.
 */
package gino.plugin;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnitStandIn.ShadowUnitDevice.class)
public class GinoClassicBluetoothTest {

    private final GinoExample example = new GinoExample();

    @After
    public void tearDown() {
        example.tearDown();
    }

    /** A classic Bluetooth unit (module 2, V2 driver) is discovered, connects over RFCOMM, and its remote close disconnects it. */
    @Test
    public void classicUnitConnectsAndItsRemoteCloseDisconnects() throws Exception {
        // setUp and a granted start have to come before classic(), and both events are read
        // afterwards from the recorded list.
        example.setUp();
        example.start(true);
        example.classic();
        assertTrue(example.lastEvent("onGinoConnectionSuccess").contains("isConnected=true"));
        assertTrue(example.lastEvent("onGinoDisconnected").contains("isConnected=false"));
    }
}
