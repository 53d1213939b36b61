/*
 * Drives a bootloader firmware write through BootloaderReadyState and WritingState, with a
 * ProtocolManager subclass that records each sent packet type. Each send synchronously triggers a
 * reply on another thread, so replies arrive while the sender is still inside queueMessage. The
 * test then checks the exact order of sends, progress reports and the final ready notice.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The bootloader's firmware write (BootloaderReadyState, then WritingState) with a unit that answers each
 * frame with a hello at once, on its own thread, while the sending side is still in its send.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareWriteTest {

    /**
     * Parsed by Packet.parseLegacy and fed back as the unit's reply to every frame. Its bytes are
     * used as given.
     */
    private static final byte[] HELLO = {0x44, 0x51, 0x00, 0x00, (byte) 0xFF};

    @Test
    public void helloesThatComeAtOnceAckTheRequestAndEveryChunk() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        ProtocolManager manager = new ProtocolManager(new DQUnit("FIRMWARE")) {
            @Override
            void queueMessage(Packet packet) {
                events.add("sent " + packet.type);
                // The reply runs on its own thread and is joined for up to 200 ms, so it is
                // handled before queueMessage returns.
                Thread unit = new Thread(() -> onLegacyPacket(Packet.parseLegacy(HELLO)));
                unit.start();
                try {
                    unit.join(200);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            boolean onConnected() { return true; }

            @Override
            public void onProgress(int value, int total) { events.add(value + "/" + total); }

            @Override
            public void notifyError(Error error) { events.add("error " + error); }

            @Override
            void notifyReady() { events.add("ready"); }
        };
        BootloaderReadyState ready = new BootloaderReadyState(manager);
        manager.setState(ready);
        DataWriteRequestMessage request = new DataWriteRequestMessage();
        // A 100-byte payload splits into chunks of 64 and 36, giving progress reports of 64/100
        // and then 100/100.
        request.rawPayload = new byte[100];
        ready.onGeneric(request);
        // Polls every 30 ms, for about 3 s at most, until ready or an error is recorded.
        for (int i = 0; i < 100 && !events.contains("ready") && !events.toString().contains("error"); i++) {
            Thread.sleep(30);
        }
        // the request, two chunks of 64 and 36 bytes, then the bootloader state, checksum and header
        assertEquals(Arrays.asList("sent 113", "sent 7", "64/100", "sent 7", "100/100", "sent 39", "sent 9", "sent 19",
                "ready"), events);
    }
}
