/*
 * Reads small DBC texts through DbcReader and checks the messages and signals it builds. This
 * covers start bits turned into the least significant bit for big-endian (@0) signals, and lines
 * that are dropped or attached to the previous message.
 */
package com.dralelix.sdk.core.dbc;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class DbcReaderTest {

    private static final String DBC = "VERSION \"\"\n"
            + "BO_ 291 EngineData: 8 ECU\n"
            + " SG_ Ambient_Temperature : 55|8@0+ (0.25,-40) [0|125] \"C\"  Vector__XXX\n"
            + " SG_ Rpm : 0|16@1+ (1,0) [0|8000] \"rpm\" Dash\n"
            + " SG_ Mode M : 8|8@1+ (1,0) [0|3] \"\" Dash\n"
            + "CM_ SG_ 291 Rpm \"engine speed\";\n"
            + "BO_ 1024 Brake: 2 ABS\n"
            + " SG_ Pressure : 7|16@0- (0.1,0) [-100|100] \"bar\" Dash\n";

    @Test
    public void readsMessagesAndSignalsWithLsbStartBits() {
        List<DbcDatabase.Message> messages = DbcReader.read(
                new ByteArrayInputStream(DBC.getBytes(StandardCharsets.UTF_8))).getMessages();

        assertEquals(2, messages.size());
        DbcDatabase.Message engine = messages.get(0);
        assertEquals("EngineData", engine.getName());
        assertEquals(291, engine.getId());
        // the multiplexor line is not read
        assertEquals(2, engine.getSignals().size());
        DbcDatabase.Signal temperature = engine.getSignals().get(0);
        assertEquals("Ambient_Temperature", temperature.getName());
        // Ambient_Temperature is big-endian with start bit 55, its most significant bit at the top
        // of byte 6; its eight bits fill that byte down to bit 48.
        assertEquals(48, temperature.getStartBit());
        assertEquals(0.25, temperature.getFactor(), 0);
        assertEquals(-40, temperature.getOffset(), 0);
        // Rpm is little-endian (@1), so its start bit 0 is kept as given.
        assertEquals(0, engine.getSignals().get(1).getStartBit());
        assertEquals(1024, messages.get(1).getId());
        // Pressure starts at bit 7, the top of byte 0, and its 16 bits run on through byte 1,
        // whose lowest bit is 8.
        assertEquals(8, messages.get(1).getSignals().get(0).getStartBit());
    }

    @Test
    public void dropsSignalsBeforeAnyMessageAndJoinsThoseAfterAMalformedHeader() {
        String dbc = " SG_ Early : 0|8@1+ (1,0) [0|255] \"\" Dash\n"
                + "BO_ 16 Speed: 1 ECU\n"
                + " SG_ Kmh : 0|8@1+ (1,0) [0|255] \"km/h\" Dash\n"
                + "BO_ 17 Gear 1 ECU\n"
                + " SG_ Gear : 0|4@1+ (1,0) [0|8] \"\" Dash\n";
        List<DbcDatabase.Message> messages = DbcReader.read(
                new ByteArrayInputStream(dbc.getBytes(StandardCharsets.UTF_8))).getMessages();

        assertEquals(1, messages.size());
        assertEquals(16, messages.get(0).getId());
        assertEquals("Kmh", messages.get(0).getSignals().get(0).getName());
        assertEquals("Gear", messages.get(0).getSignals().get(1).getName());
        assertEquals(2, messages.get(0).getSignals().size());
    }
}
