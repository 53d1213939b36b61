/*
 * Moves packet parsing and outgoing framing off the caller's thread. Received bytes go through
 * Packet.parse or parseLegacy, and the result, null for unknown codes, goes to onExtendedPacket or
 * onLegacyPacket. Outgoing packets are framed from getPayload and type and handed to sendToUnit.
 * Work is accepted from construction until stop.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Parsing and framing run on one HandlerThread in post order. Each result goes to the listener on
 * that thread.
 */
class PacketAssembler {
    private Handler handler;
    private PacketAssemblerListener listener;
    private HandlerThread listenerThread;

    PacketAssembler(PacketAssemblerListener listener, int deviceId) {
        this.listener = listener;
        this.listenerThread = new HandlerThread("com.dralelix.sdk.core.DQV2PacketAssembler.mListenerHandlerThread");
        this.listenerThread.start();
        this.handler = new Handler(this.listenerThread.getLooper());
    }

    /**
     * quit drops posted work not yet run, and with handler null no method here may be called
     * afterwards.
     */
    void stop() {
        this.listenerThread.quit();
        this.handler = null;
    }

    /**
     * Returns true at once while parsing happens later on the thread, so the caller must not
     * change the array after the call.
     */
    boolean assembleExtended(byte[] data, int channel, int sequence) {
        this.handler.post(new Runnable() {
            public void run() {
                PacketAssembler.this.listener.onExtendedPacket(Packet.parse(data));
            }


        });
        return true;
    }

    boolean assembleLegacy(byte[] data, int channel, int sequence) {
        this.handler.post(new Runnable() {
            public void run() {
                PacketAssembler.this.listener.onLegacyPacket(Packet.parseLegacy(data));
            }
        });
        return true;
    }

    /**
     * Frames with buildReply. sendFrameChecked uses frameMessage instead.
     */
    boolean sendFrame(final Packet packet) {
        this.handler.post(new Runnable() {
            public void run() {
                PacketAssembler.this.listener.sendToUnit(ProtocolParser.buildReply(packet.getPayload(), packet.type));
            }


        });
        return true;
    }

    boolean sendFrameChecked(final Packet packet, final boolean force) {
        this.handler.post(new Runnable() {
            public void run() {
                PacketAssembler.this.listener.sendToUnit(ProtocolParser.frameMessage(packet.getPayload(), packet.type));
            }



        });
        return true;
    }

}
