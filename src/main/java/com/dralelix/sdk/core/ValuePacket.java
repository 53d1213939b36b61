/*
 * Holds a value packet's payload and, in application mode, the signal updates decoded from it. The
 * byte constructor picks the payload extraction by CoreRegistry mode; only the application path
 * fills updates and signalCounters, so in bootloader mode isEmpty is always true.
 */
package com.dralelix.sdk.core;

import android.util.Pair;
import android.util.SparseIntArray;

import com.dralelix.sdk.util.BufferUtils;
import com.dralelix.sdk.util.Logger;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class ValuePacket  extends Packet {
    byte[] payload;
    /**
     * Last counter per signal id, while updates keeps every record in arrival order, repeats of
     * one id included.
     */
    SparseIntArray signalCounters = new SparseIntArray();
    List<Pair<Integer, byte[]>> updates = new ArrayList<>();

    @Deprecated
    ValuePacket() {
        this.type = 48;
    }

    ValuePacket(byte[] rxBuffer) {
        super(rxBuffer);
        if (CoreRegistry.MAIN_INSTANCE.getMode() == Mode.APPLICATION) {
            payload = ProtocolParser.extractPayloadWithHeader(rxBuffer);
            parseUpdates(payload);
        } else {
            payload = ProtocolParser.extractPayload(rxBuffer);
        }
    }

    private void parseUpdates(byte[] payload) {
        // Fewer than three bytes cannot hold a counter, a collection byte and a length, so nothing
        // is decoded.
        if (payload.length < 3) {
            return;
        }

        ByteBuffer buffer = ByteBuffer.wrap(payload);
        try {
            while (buffer.position() < payload.length) {
                short counter = BufferUtils.readUnsignedByte(buffer);
                buffer.mark();
                // Bit 7 widens the signal id to 14 bits across this byte and the next, read again
                // through mark and reset; bit 6 makes the length two bytes. Example: 05 81 02 01
                // CC gives counter 5, id 0x8102 & 0x3FFF = 258, length 1 and data CC.
                byte collectionByte = buffer.get();
                boolean extendedSignalId = (collectionByte & 1 << 7) != 0;
                boolean extendedSize = (collectionByte & 1 << 6) != 0;
                int signalId = 0;
                if (extendedSignalId) {
                    buffer.reset();
                    signalId = BufferUtils.readUnsignedShort(buffer)&0b0011_1111_1111_1111;
                } else {
                    signalId = collectionByte & 0x3F;
                }

                int collectionLength;
                if (extendedSize) {
                    collectionLength = BufferUtils.readUnsignedShort(buffer);
                } else {
                    collectionLength = BufferUtils.readUnsignedByte(buffer);
                }
                // An empty record is logged but still added, with a zero-length array.
                if (collectionLength == 0) {
                    Logger.warn("DRALELIX", "EMPTY ValueUpdated received for signal Id: " + signalId + ", payload: " + Arrays.toString(payload));
                }
                byte[] data = new byte[collectionLength];
                buffer.get(data, 0, collectionLength);
                updates.add(Pair.create(signalId, data));
                signalCounters.put(signalId, counter);
            }
        } catch (BufferUnderflowException e) {
            // Records decoded before the short read are kept; the partial one is dropped.
            Logger.warn("DRALELIX", "Incomplete value update payload!!! : " + e.getMessage());
        }
    }

    @Override
    public byte[] getPayload() {
        return payload;
    }

    public boolean isEmpty(){
        return updates.isEmpty();
    }
}
