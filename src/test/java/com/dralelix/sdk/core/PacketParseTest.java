/*
 * Builds frames with ProtocolParser.frameMessage and checks that Packet.parse picks the right
 * message class for each type and reads its fields.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PacketParseTest {

    /**
     * Frames the payload under the given type and parses it straight back, so every assertion
     * exercises both the encoding and the parsing.
     */
    private static Packet parse(int type, byte... payload) {
        return Packet.parse(ProtocolParser.frameMessage(payload, type));
    }

    @Test
    public void handshakeTypesGetTheClassesTheirHandlersTake() {
        Packet capa = parse(2, (byte) 2);
        assertTrue(((AuthCapaRepMessage) capa).protocols.contains((byte) 2));
        assertTrue(parse(4, (byte) 1) instanceof RawPayload);
        Packet extra = parse(5, (byte) 1, (byte) 2);
        assertTrue(extra instanceof DirectPayloadMessage);
        assertEquals(5, extra.type);
        assertTrue(parse(6, (byte) 'O', (byte) 'K') instanceof StatusMessage);
        assertEquals(19, ((EmptyMessage) parse(19)).type);
    }

    @Test
    public void ciaoParametersAreReadUnsigned() {
        CiaoMessage sent = new CiaoMessage();
        sent.ackDelayMs = 500;
        // 500 needs two bytes, 0x01 0xF4, and the low one would read as negative if taken signed.
        // maxSegmentSize is never set on sent, yet it comes back as 255 rather than -1.
        CiaoMessage received = (CiaoMessage) parse(112, sent.getPayload());
        assertEquals(500, received.ackDelayMs);
        assertEquals(255, received.maxSegmentSize);
    }
}
