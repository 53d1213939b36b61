package com.dralelix.sdk.core;

import static org.junit.Assert.assertEquals;

import com.dralelix.sdk.util.HexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The V2 session of one unit fed frame by frame, as its hardware module hands them on: damaged,
 * unexpected and unknown frames are dropped, a frame split over two chunks is joined, and a
 * challenge or an AUTH_OK the phone cannot verify stops the handshake.
 */
@RunWith(RobolectricTestRunner.class)
public class V2SessionFramesTest {

    private static final String CIAO = "44 51 00 70 0E 00 01 01 03 02 00 00 01 01 01 04 02 00 FF 22";
    private static final String INIT = "44 51 00 01 00 96";
    private static final String CONTROL = "44 51 00 03 01 01 9A";
    private static final String EMPTY_ANSWER = "44 51 00 05 00 9A";

    private final List<String> sent = new CopyOnWriteArrayList<>();
    private final DQUnit unit = new DQUnit("V2FRAMES");

    @Test
    public void badFramesAreDroppedSplitFramesJoinedAndAnUnverifiedUnitStopsTheHandshake() throws Exception {
        CoreRegistry.MAIN_INSTANCE.setMode(Mode.APPLICATION);
        unit.hwModule = new HardwareModule() {
            public boolean isAvailable() { return true; }
            public Integer getModuleId() { return 0; }
            public TransportType getLinkInfo() { return null; }
            public boolean send(DQUnit u, byte[] frame) { return sent.add(HexUtils.toHex(frame)); }
            public boolean connect(DQUnit u) { return false; }
            public boolean disconnect(DQUnit u) { return false; }
            public boolean receive(DQUnit u, byte[] data) { return false; }
        };
        unit.scheduler.initSession(unit, Base64.getEncoder().encodeToString(new byte[64]));
        receive("44 51 00 70 03 00 01 01 0B");  // CIAO reply with a bad checksum
        receive("44 51 00 02 01 01 99");        // AUTH_CAPA_REP, not expected before the CIAO reply
        receive("44 51 00 7E 01 00 14");        // a type no one knows
        Thread.sleep(300);
        receive("00 44 51 00 70 03");           // noise, then the first part of the CIAO reply
        receive("00 01 01 0A");                 // and the rest of it
        awaitSent(CIAO, INIT);
        receive("44 51 00 02 01 01 99");
        awaitSent(CIAO, INIT, CONTROL);
        receive("44 51 00 05 80 " + "00 ".repeat(128) + "1A");  // AUTH_EXTRA whose header is not the app's
        awaitSent(CIAO, INIT, CONTROL, EMPTY_ANSWER);
        receive("44 51 00 06 10 4E 4F " + "00 ".repeat(14) + "48"); // AUTH_OK that decodes to "NO"
        Thread.sleep(300);
        assertEquals(Arrays.asList(CIAO, INIT, CONTROL, EMPTY_ANSWER), sent);
    }

    private void receive(String hex) {
        String digits = hex.replace(" ", "");
        byte[] bytes = new BigInteger("1" + digits, 16).toByteArray();
        unit.scheduler.onDataReceived(unit, Arrays.copyOfRange(bytes, 1, bytes.length));
    }

    private void awaitSent(String... frames) throws InterruptedException {
        for (int i = 0; i < 100 && sent.size() < frames.length; i++) Thread.sleep(20);
        assertEquals(Arrays.asList(frames), sent);
    }
}
