/*
 * Checks that a connect to a unit whose handshake the SDK cannot verify reaches Dart as
 * onGinoConnectionFailed.
 */
package gino.plugin;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GinoRefusedConnectTest {

    private final GinoExample example = new GinoExample();

    @After
    public void tearDown() {
        example.tearDown();
    }

    /** A unit whose link challenge the SDK cannot verify: the connect ends in onGinoConnectionFailed. */
    @Test
    public void refusedHandshakeFailsTheConnect() throws Exception {
        example.setUp();
        example.start(true);
        example.refusedConnect();
        String failed = example.lastEvent("onGinoConnectionFailed");
        // The failure comes for serial OBJ2 as the connect's timeout, code 1, and not as a
        // separate handshake error.
        assertTrue(failed, failed.contains("serial=OBJ2") && failed.contains("error={code=1, description=Timeout: DQObject.connect()}"));
    }
}
