package com.dralelix.sdk.core;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.dralelix.sdk.util.BufferUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Implements a GetCanFrame message.
 */
public class CanFrameMessage extends Packet {

    int flags;
    int sequence;
    int mask;

    /**
     * Mode 2 gives type 52, carrying the key list. Mode 1 gives type 51, carrying CAN frame
     * entries. Any other mode leaves data unset.
     */
    public CanFrameMessage(SparseArray<DraleLixProperty> properties, int mode,
                           DataTranslator translator, DQUnit unit, int seq,
                           int msk, int flg) {
        if (mode == 2) {
            type = 52;
            data = buildPropertyIds(properties);
        } else if (mode == 1) {
            type = 51;

            sequence = seq;
            mask = msk;
            flags = flg;

            EntryPayload entryPayload = buildCanFrames(properties);
            if (entryPayload != null) {
                data = entryPayload.data;
                // The slots of a session's CAN requests add up, in the order the requests were sent.
                if (translator.slotDescriptors != null) {
                    entryPayload.entries.addAll(0, translator.slotDescriptors);
                }
                translator.slotDescriptors = entryPayload.entries;
            }
        }
    }

    /**
     * Keys use the same one- or two-octet coding as PropertyRequestMessage, with three bytes
     * reserved per key.
     */
    private byte[] buildPropertyIds(SparseArray<DraleLixProperty> properties) {
        ByteBuffer b = ByteBuffer.allocate(properties.size() * 3);

        for (int i = 0; i < properties.size(); i++) {
            int key = properties.keyAt(i) & 0xFFFF;

            boolean useTwoOctetsToStoreKey = (key >= (1 << 6));
            byte twoOctets = useTwoOctetsToStoreKey ? (byte) 0x80 : 0;

            if (useTwoOctetsToStoreKey) {
                // High octet flagged with 0x80. For example, key 300 gives 0x81, then 0x2C.
                b.put((byte) (twoOctets | ((short) key >> 8)));
            }

            b.put((byte) (key & 0xFF));
        }

        return BufferUtils.toByteArray(b);
    }

    /**
     * Maps the key of each property that has a channel to the type of that channel.
     *
     * @param properties the properties by key
     *
     * @return the channel map, or null if it is empty
     */
    private SparseIntArray buildChannelMap (SparseArray<DraleLixProperty> properties) {
        SparseIntArray channelMap = new SparseIntArray();
        for (int i = 0; i < properties.size(); i++) {
            DQV2Channel channel = properties.get(properties.keyAt(i)).getDataType().channel;
            int key = properties.keyAt(i);
            if (channel != null) {
                channelMap.put(key, channel.channelType);
            }
        }

        return (channelMap.size() > 0 ? channelMap : null);
    }

    /**
     * Each entry holds the channel type (1 byte), the key (1 or 2), the message id with endian
     * flag (4, big-endian), the start bit (2), the length in bits (2), sequence and mask (2), and
     * flags (1). That is 13 or 14 bytes, well under 64.
     */
    private EntryPayload buildCanFrames(SparseArray<DraleLixProperty> properties) {
        if (properties == null) {
            return null;
        }

        SparseIntArray channelMap = buildChannelMap(properties);
        // Without a property that has a channel there is no entry, and data stays unset.
        if (channelMap == null) {
            return null;
        }
        ArrayList<IntPair> entries = new ArrayList<>();
        /* Each entry is built in a 64-byte buffer, then appended to the entries data */
        ByteArrayOutputStream entriesData = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(64);

        for (int i = 0; i < channelMap.size(); i++) {
            int key = channelMap.keyAt(i);
            PropertyHeader header = properties.get(key).getDataType();

            int id = key & 0xFFFF;

            /* Cast il channel_type per mantenere segno */
            buffer.put((byte)(channelMap.get(channelMap.keyAt(i)) & 0xFF));

            /* Keys from 64 up are coded in two octets */
            boolean useTwoOctetsToStoreKey = (id >= (1 << 6));
            /* Set the MSB to 1 to signal the fact that the key will be coded in two octets */
            byte twoOctets = useTwoOctetsToStoreKey ? (byte) 0x80 : 0;

            if (useTwoOctetsToStoreKey) {
                buffer.put((byte) (twoOctets | ((short) id >> 8)));
            }

            buffer.put((byte) (id & 0xFF));

            // add here the data about the canData
            // the message id is combined with the endianness flag at bit 29
            Long messageID = Long.parseLong(header.json.optString("messageId", "0"));
            Integer endianness = Integer.parseInt(header.json.optString("endian", "0"));
            // Endian 1 sets bit 29: messageId 0x123 becomes 0x20000123. intValue() keeps the low
            // 32 bits.
            Long flaggedId = messageID | (endianness << 29);
            buffer.order(ByteOrder.BIG_ENDIAN).putInt(flaggedId.intValue());

            // add here the startBit for the can buffer
            buffer.putShort(Short.parseShort(header.json.optString("startBit", "0")));

            // add here the length in bits for the can buffer
            Short length = Short.parseShort(header.json.optString("len", "0"));
            buffer.putShort(length);

            //DLC
            length = (short) (length / 8 + (length % 8 == 0 ? 0 : 1));

            // Mask keeps its low 2 bits below the sequence. The short cast keeps the low 16 bits.
            buffer.putShort((short) ((sequence << 2) | (mask & 3)));
            // Only the low 2 bits of flags survive, in bits 7 and 6.
            buffer.put((byte) (this.flags << 6));

            try {
                entriesData.write(BufferUtils.toByteArray(buffer));
                ((Buffer) buffer).clear();
            } catch (IOException exception) {
                exception.printStackTrace();
                // On failure data stays unset.
                return null;
            }
            entries.add(new IntPair(key, (int)length));
        }

        return new EntryPayload(entriesData.toByteArray(), entries);
    }

    @Override
    byte[] getPayload() {
        return data;
    }
}
