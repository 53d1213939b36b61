/*
 * Feeds a configured IO driver two chunks of raw unit bytes and checks which properties it reports
 * through onValueMap. The chunks split a packet, so the driver has to keep partial input from one
 * onData call to the next, after skipping an acknowledgement that no request waits for.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The IO driver fed the unit's bytes as its hardware module hands them on. */
@RunWith(RobolectricTestRunner.class)
public class IODriverFramesTest {

    @Test
    public void anAckWithNoRequestWaitingIsPassedOverAndTheValueAfterItRead() {
        DQUnit unit = new DQUnit("U1");
        unit.objectId = "U1";
        CoreRegistry.MAIN_INSTANCE.getOrCreateObject("U1");
        List<String> names = new ArrayList<>();
        DraleLixIODriverModule driver = new DraleLixIODriverModule();
        // A dynamic proxy stands in for StateCallbacks and answers false to every method. For
        // onValueMap, whose second argument is a map keyed by DqProperty, it collects the keys'
        // object ids in arrival order.
        driver.setListener((StateCallbacks) Proxy.newProxyInstance(StateCallbacks.class.getClassLoader(),
                new Class<?>[]{StateCallbacks.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onValueMap")) {
                        for (Object p : ((Map<?, ?>) args[1]).keySet()) names.add(((DqProperty) p).getObjectId());
                    }
                    return false;
                }));
        driver.applyConfiguration(unit, ConfigJsonParserTest.CONFIG);
        // an ack no request waits for, and the start byte of the next packet; then the rest of
        // that packet: property 5 (temp) with FF 38
        driver.onData(unit, bytes("FE 52 00 00 50 FE"));
        driver.onData(unit, bytes("50 00 05 00 05 02 FF 38 91"));
        assertEquals(Arrays.asList("temp"), names);
    }

    /**
     * The leading 1 keeps leading zero bytes that BigInteger would otherwise drop, and the 0x01
     * byte it adds is then cut off. For example, "00 05" becomes 0x10005, which is bytes 01 00 05
     * and then 00 05.
     */
    private static byte[] bytes(String hex) {
        byte[] b = new BigInteger("1" + hex.replace(" ", ""), 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }
}
