package com.dralelix.sdk.core;

import static org.junit.Assert.assertEquals;

import com.dralelix.sdk.util.HexUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The V2 session of one unit fed frame by frame, as its hardware module hands them on: damaged,
 * unexpected and unknown frames are dropped, a frame split over two chunks is joined, frames of
 * one read keep their order, and a challenge or an AUTH_OK the phone cannot verify stops the
 * handshake.
 */
@RunWith(RobolectricTestRunner.class)
public class V2SessionFramesTest {

    /**
     * The expected outgoing frames, written the way HexUtils.toHex renders them. awaitSent
     * compares them to sent exactly, so any changed byte fails the test.
     */
    private static final String CIAO = "44 51 00 70 0E 00 01 01 03 02 00 00 01 01 01 04 02 00 FF 22";
    private static final String INIT = "44 51 00 01 00 96";
    private static final String CONTROL = "44 51 00 03 01 01 9A";
    private static final String EMPTY_ANSWER = "44 51 00 05 00 9A";

    /**
     * Holds every frame the session sent, in order. It is a CopyOnWriteArrayList because it is
     * written by the sending side and read by the test's polling.
     */
    private final List<String> sent = new CopyOnWriteArrayList<>();
    private final DQUnit unit = new DQUnit("V2FRAMES");

    @Before
    public void startSession() {
        CoreRegistry.MAIN_INSTANCE.setMode(Mode.APPLICATION);
        // Only send matters here: it records the frame and returns true, because add on a list
        // always succeeds. connect, disconnect and receive all report false.
        unit.hwModule = new HardwareModule() {
            public boolean isAvailable() { return true; }
            public Integer getModuleId() { return 0; }
            public TransportType getLinkInfo() { return null; }
            public boolean send(DQUnit u, byte[] frame) { return sent.add(HexUtils.toHex(frame)); }
            public boolean connect(DQUnit u) { return false; }
            public boolean disconnect(DQUnit u) { return false; }
            public boolean receive(DQUnit u, byte[] data) { return false; }
        };
        // Starting the session sends the first frame, CIAO, which is why every expected list
        // begins with it.
        unit.protocolManager.initSession(unit, Base64.getEncoder().encodeToString(new byte[64]));
    }

    @Test
    public void badFramesAreDroppedSplitFramesJoinedAndAnUnverifiedUnitStopsTheHandshake() throws Exception {
        receive("44 51 00 70 03 00 01 01 0B");  // CIAO reply with a bad checksum
        receive("44 51 00 02 01 01 99");        // AUTH_CAPA_REP, not expected before the CIAO reply
        receive("44 51 00 7E 01 00 14");        // a type no one knows
        // The pause lets the three frames above be handled before more input arrives, so the exact
        // comparison in awaitSent later proves that none of them caused a send.
        Thread.sleep(300);
        // Joined, the two chunks give 44 51 00 70 03 00 01 01 0A. These are the bytes of the first
        // frame with 0A as the last byte, and the leading 00 is skipped.
        receive("00 44 51 00 70 03");           // noise, then the first part of the CIAO reply
        receive("00 01 01 0A");                 // and the rest of it
        awaitSent(CIAO, INIT);
        // The same AUTH_CAPA_REP that was dropped earlier is now expected, and it is answered with
        // CONTROL.
        receive("44 51 00 02 01 01 99");
        awaitSent(CIAO, INIT, CONTROL);
        receive("44 51 00 05 80 " + "00 ".repeat(128) + "1A");  // AUTH_EXTRA whose header is not the app's
        awaitSent(CIAO, INIT, CONTROL, EMPTY_ANSWER);
        receive("44 51 00 06 10 4E 4F " + "00 ".repeat(14) + "48"); // AUTH_OK that decodes to "NO"
        // After the pause, sent must still hold only the four frames, so a channel request here
        // would fail the test.
        Thread.sleep(300);
        assertEquals(Arrays.asList(CIAO, INIT, CONTROL, EMPTY_ANSWER), sent);
    }

    /** A second CIAO reply, and an AUTH_OK too short to hold "OK", leave the handshake going. */
    @Test
    public void aSecondCiaoReplyAndAShortAuthOkAreAnsweredAsUsual() throws Exception {
        // Only the version 1 reply moves the handshake on; the version 2 reply adds nothing to
        // sent.
        receive("44 51 00 70 03 00 01 02 0B");  // CIAO reply of protocol version 2, not this side's
        receive("44 51 00 70 03 00 01 01 0A");  // the unit's second CIAO reply, version 1
        awaitSent(CIAO, INIT);
        receive("44 51 00 02 01 01 99");
        awaitSent(CIAO, INIT, CONTROL);
        receive("44 51 00 05 80 " + "00 ".repeat(128) + "1A");
        awaitSent(CIAO, INIT, CONTROL, EMPTY_ANSWER);
        // The one-byte AUTH_OK neither stops nor completes the handshake. The two-byte one after
        // it brings the channel request.
        receive("44 51 00 06 01 4F EB");        // AUTH_OK with one byte
        receive("44 51 00 06 02 4F 4B 37");     // AUTH_OK "OK": the channel request follows
        awaitSent(CIAO, INIT, CONTROL, EMPTY_ANSWER, "44 51 00 10 00 A5");
    }

    /** Frames that come in one read reach the listener in the order they came. */
    @Test
    public void framesOfOneReadReachTheListenerInOrder() throws Exception {
        List<Integer> order = new CopyOnWriteArrayList<>();
        ProtocolParser parser = new ProtocolParser(new ParserListener() {
            public boolean onStatus(int channel, byte b) { return false; }
            public boolean onError(int channel, byte b) { return false; }
            // Index 5 is the first byte after the five header bytes, which here is the single
            // payload byte i. Returning the result of add makes onData answer true.
            public boolean onData(byte[] bytes, int channel, byte b) { return order.add(bytes[5] & 0xFF); }
            public boolean onResponse(byte[] bytes, int channel, byte b) { return false; }
            public int getNotificationLength() { return 0; }
        });
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        List<Integer> expected = new ArrayList<>();
        // A hundred frames with payloads 0 to 99 are written back to back into one buffer and
        // handed over in a single onReceive call.
        for (int i = 0; i < 100; i++) {
            read.write(ProtocolParser.frameMessage(new byte[]{(byte) i}, 0x7E));
            expected.add(i);
        }
        parser.onReceive(read.toByteArray());
        // Polls for up to 2 seconds (100 times 20 ms) until all hundred have arrived, then calls
        // shutdown before comparing.
        for (int i = 0; i < 100 && order.size() < expected.size(); i++) Thread.sleep(20);
        parser.shutdown();
        assertEquals(expected, order);
    }

    private void receive(String hex) {
        String digits = hex.replace(" ", "");
        // The same leading-1 trick as in the other tests keeps leading 00 bytes; the added 0x01 is
        // then dropped.
        byte[] bytes = new BigInteger("1" + digits, 16).toByteArray();
        unit.protocolManager.onDataReceived(unit, Arrays.copyOfRange(bytes, 1, bytes.length));
    }

    /**
     * Waits up to 2 seconds for at least as many frames as expected, then requires an exact match,
     * so missing, extra or reordered frames all fail.
     */
    private void awaitSent(String... frames) throws InterruptedException {
        for (int i = 0; i < 100 && sent.size() < frames.length; i++) Thread.sleep(20);
        assertEquals(Arrays.asList(frames), sent);
    }
}
