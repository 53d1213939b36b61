/*
 * Checks how DataTranslator and DataValue turn bytes into values and values back into bytes, using
 * the properties that ConfigJsonParserTest.CONFIG describes for unit U1. configure builds a fresh
 * unit and translator for each test and indexes the numeric properties by their read handler
 * identifier, so the ids 5 and 9 below pick properties from numbers. Decoded maps are read back by
 * object id through byName.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValueDecodingTest {

    private DQUnit unit;
    private DataTranslator translator;
    /**
     * Numeric properties keyed by read handler identifier, filled in configure. As a field
     * initializer, it starts empty in each new test instance.
     */
    private SparseArray<DraleLixProperty> numbers = new SparseArray<>();

    @Before
    public void configure() {
        unit = new DQUnit("U1");
        unit.objectId = "U1";
        CoreRegistry.MAIN_INSTANCE.getOrCreateObject("U1");
        translator = new DataTranslator(unit);
        // Keeps only the properties whose getMinValue() returns ValueType.DQ_NUMBER.
        for (DraleLixProperty p : ConfigJsonParser.parseConfiguration(unit, ConfigJsonParserTest.CONFIG)) {
            if (p.getMinValue() == ValueType.DQ_NUMBER) {
                numbers.put(p.getReadHandler().identifier, p);
            }
        }
    }

    /**
     * Keeps only the first value of each property, keyed by object id; a property with an empty
     * value list would throw at get(0).
     */
    private static Map<String, DataValue> byName(Map<DraleLixProperty, List<DataValue>> decoded) {
        Map<String, DataValue> values = new HashMap<>();
        for (Map.Entry<DraleLixProperty, List<DataValue>> e : decoded.entrySet()) {
            values.put(e.getKey().getObjectId(), e.getValue().get(0));
        }
        return values;
    }

    @Test
    public void fastDataFrameIsCutIntoTheSlotsOfTheCanMessage() {
        // The constructed message is discarded; building it is what gives the translator the slot
        // layout that decodeFrame uses below.
        new CanFrameMessage(numbers, 1, translator, unit, 0, 0, 0);
        // FF 38 is -200 as a signed 16-bit value, halved to -100. 10 27 read with endian 1 is
        // 0x2710, which is 10000. Of 01 02 03, only 02 03 is kept, and 0x0203 is 515.
        Map<String, DataValue> values = byName(translator.decodeFrame(new byte[]{(byte) 0x80,
                (byte) 0xFF, 0x38, 0x10, 0x27, 0x01, 0x02, 0x03}));
        assertEquals(-100.0, values.get("temp").getNumber(), 0);   // signed 16 bits, then / 2
        assertEquals(10000.0, values.get("rpm").getNumber(), 0);   // endian 1: 27 10
        assertEquals(515.0, values.get("odo").getNumber(), 0);     // last 2 of 3 bytes
    }

    @Test
    public void canMessageWithoutChannelsCarriesNoEntries() {
        DraleLixProperty noChannel = new DraleLixProperty(unit, "x");
        // An empty JSON header gives the property no channel, so the message has no data and the
        // translator has no slots. decodeFrame then returns null rather than an empty map.
        noChannel.setDataType(new PropertyHeader(null, new JSONObject()));
        SparseArray<DraleLixProperty> properties = new SparseArray<>();
        properties.put(3, noChannel);
        assertNull(new CanFrameMessage(properties, 1, translator, unit, 0, 0, 0).data);
        assertNull(translator.decodeFrame(new byte[]{(byte) 0x80}));
    }

    /** The driver subscribes one property a request; the CAN slots of one session add up in one frame. */
    @Test
    public void canSubscriptionsOfOneSessionShareOneFrame() {
        Map<DraleLixProperty, List<DataValue>> decoded = new HashMap<>();
        DraleLixDriverModuleV2 driver = new DraleLixDriverModuleV2();
        // The proxy copies every map passed to onValueMap into decoded; every other callback
        // answers false.
        driver.setListener((StateCallbacks) Proxy.newProxyInstance(StateCallbacks.class.getClassLoader(),
                new Class<?>[]{StateCallbacks.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onValueMap")) decoded.putAll((Map) args[1]);
                    return false;
                }));
        unit.driverModule = driver;
        unit.connected = true;
        // Subscribed in the order 9 then 5, and the frame below carries 10 27 and then FF 38,
        // which decode to rpm and then temp.
        driver.onResponse(unit, numbers.get(9), false);
        driver.onResponse(unit, numbers.get(5), false);
        assertEquals(5, unit.protocolManager.getNotificationLength());   // the 0x80 byte, rpm's 2 and temp's 2
        unit.protocolManager.handleStructuredData(new FastDataMessage(new byte[]{(byte) 0x80, 0x10, 0x27, (byte) 0xFF, 0x38}));
        Map<String, DataValue> values = byName(decoded);
        assertEquals(10000.0, values.get("rpm").getNumber(), 0);
        assertEquals(-100.0, values.get("temp").getNumber(), 0);
    }

    @Test
    public void readValuesAreSignedAndFormattedByKind() {
        // Read values are chosen by identifier. 5 gives temp with the same signed, halved decoding
        // used in frames, and 20 gives vin as unchanged text.
        assertEquals(-100.0, byName(translator.decodeRead(new byte[]{(byte) 0xFF, 0x38}, 5))
                .get("temp").getNumber(), 0);
        assertEquals("WDB123", byName(translator.decodeRead("WDB123".getBytes(), 20)).get("vin").getText());
    }

    @Test
    public void numberBytesReadBackAsTheSameNumber() {
        // A number is stored as eight big-endian bytes: 260 is 0x0104, so 00 00 00 00 00 00 01 04,
        // and those bytes read back as 260. A single byte 1 reads as a true flag.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 1, 4}, new DataValue(260).getBytes());
        assertEquals(260.0, new DataValue(new DataValue(260).getBytes()).getNumber(), 0);
        assertTrue(new DataValue(new byte[]{1}).getFlag());
    }

    @Test
    public void aValueWithoutTextComparesWithOthers() {
        // A null text equals another null text and differs from "1", and neither comparison
        // throws.
        assertFalse(new DataValue((String) null).equals(new DataValue("1")));
        assertTrue(new DataValue((String) null).equals(new DataValue((String) null)));
    }

    @Test
    public void writesAreGroupedIntoTheFirmwareWriteMessage() {
        // speed borrows temp's data type. Its payload is only the value bytes 1, 4 in BOOTLOADER
        // mode, and 1, 3, 2 followed by 1, 4 in APPLICATION mode.
        DraleLixProperty speed = new DraleLixProperty(unit, "speed", null, new PacketInfo(3, 2, 0));
        speed.setDataType(numbers.get(5).getDataType());
        unit.connected = true;
        HashMap<DqProperty, DataValue> writes = new HashMap<>();
        byte[] frame = ProtocolParser.frameMessage(new byte[0], 36);
        // The mode is shared registry state, so it is saved here and set back at the end for the
        // tests that follow.
        Mode mode = CoreRegistry.MAIN_INSTANCE.getMode();
        CoreRegistry.MAIN_INSTANCE.setMode(Mode.BOOTLOADER);
        // With no writes there is no payload at all: getPayload returns null instead of an empty
        // array.
        assertNull(new DataWriteFWMessage(frame, writes, translator).getPayload());
        writes.put(speed, new DataValue(260));
        assertArrayEquals(new byte[]{1, 4}, new DataWriteFWMessage(frame, writes, translator).getPayload());
        CoreRegistry.MAIN_INSTANCE.setMode(Mode.APPLICATION);
        assertArrayEquals(new byte[]{1, 3, 2, 1, 4}, new DataWriteFWMessage(frame, writes, translator).getPayload());
        CoreRegistry.MAIN_INSTANCE.setMode(mode);
    }
}
