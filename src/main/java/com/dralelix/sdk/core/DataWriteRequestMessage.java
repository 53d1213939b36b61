/*
 * Builds a write payload from pending property writes. In APPLICATION mode it produces a framed
 * byte stream; in any other mode it returns its stored payload field. groupPayloads encodes each
 * property and value through the DataTranslator and buckets the bytes by group id with one channel
 * id per group. encodeFramed then adds the per-value headers. getPayload runs the grouping before
 * it checks the mode, so the pending map and the encoder must be usable in both modes.
 */
package com.dralelix.sdk.core;

import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.dralelix.sdk.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

class DataWriteRequestMessage extends Packet {

    /**
     * Returned as stored by getRawPayload. Nothing in this class reads or changes it.
     */
    byte[] rawPayload;

    byte[] payload;

    private HashMap<DqProperty, DataValue> pendingRequests;

    private DataTranslator encoder;



    private class PayloadGroups {
        SparseArray<ArrayList<byte[]>> entries;
        SparseIntArray channelIds;

        PayloadGroups(SparseArray<ArrayList<byte[]>> entries, SparseIntArray channelIds) {
            this.entries = entries;
            this.channelIds = channelIds;
        }
    }


    /**
     * Yields null when no entry has encoded bytes, a group id and a non-null channel. Keys are
     * cast to DraleLixProperty.
     */
    private PayloadGroups groupPayloads(){
        SparseArray<ArrayList<byte[]>> groupedPayloads = new SparseArray<>();
        SparseIntArray groupedChannelIds = new SparseIntArray();
        ArrayList<byte[]> values;
        Integer groupIndex;
        DataValue request;
        for(DqProperty property: this.pendingRequests.keySet()){
            request = this.pendingRequests.get(property);

            // nullable encodeWriteData returns a pair made of a group id and a byte array
            Pair<Integer, byte[]> encoded = this.encoder.encodeWriteData(request, property);
            if(encoded == null)
                continue;

            DQV2Channel channel = ((DraleLixProperty)property).getDataType().channel;
            groupIndex = encoded.first;
            byte[] payload = encoded.second;

            if(payload != null && groupIndex != null && channel != null) {
                values = groupedPayloads.get(groupIndex);
                if(values == null)
                    values = new ArrayList<>();
                values.add(payload);
                groupedPayloads.put(groupIndex, values);
                // When several properties share a group, the channel id stored last wins.
                groupedChannelIds.put(groupIndex, channel.channelId);
            }
        }

        if(groupedPayloads.size() > 0 && groupedChannelIds.size() > 0)
            return new PayloadGroups(groupedPayloads, groupedChannelIds);
        else
            return null;
    }

    @Override
    byte[] getPayload() {
        PayloadGroups grouped = this.groupPayloads();

        // The grouping result is used only in this branch; the other branch discards it.
        if (CoreRegistry.MAIN_INSTANCE.getMode() == Mode.APPLICATION) {
            if (grouped != null)
                return encodeFramed(grouped.entries, grouped.channelIds);
            else
                return null;
        } else {
            // Returns the stored bytes without any framing, or null if the field was never set.
            return this.payload;
        }

    }

    public byte[] getRawPayload() {
        return this.rawPayload;
    }

    /**
     * Each value becomes a channel byte, a group id of one or two bytes whose first byte carries
     * the flags, a length of one or two bytes, and then the data. Groups come out in ascending id
     * order. For example, group 70 on channel 9 with 2 data bytes gives 09 80 46 02 and then the
     * data.
     */
    byte[] encodeFramed(SparseArray<ArrayList<byte[]>> groups, SparseIntArray channelIds) {
        Integer groupId;
        boolean hasDataWithLongHeader, hasGroupId2Bytes;
        int flags, channelId, dataLength;
        ByteArrayOutputStream dqPayload = new ByteArrayOutputStream();

        for(int groupIdx = 0; groupIdx < groups.size(); groupIdx++){
            groupId = groups.keyAt(groupIdx);

            for(byte[] data: groups.get(groupId)){
                // Masked to one byte, so only the low 8 bits of the channel id go on the wire.
                channelId = channelIds.get(groupId) & 0xFF;
                dataLength = data.length;

                hasGroupId2Bytes    = (groupId >= 64);
                hasDataWithLongHeader  = (dataLength >= 256);

                // flags: 0x80 for a 2-byte group id, 0x40 for a 2-byte data length
                flags  = (hasGroupId2Bytes ? 0x80 : 0x00) & 0xFF
                        | (hasDataWithLongHeader ? 0x40 : 0x00);

                // write header first byte
                dqPayload.write(channelId);

                // write group id, 1 or 2 bytes, the flags go into its first byte
                if (hasGroupId2Bytes) {
                    // The 0xFFFF mask has no effect on the output, because write(int) stores only
                    // the low 8 bits.
                    dqPayload.write((flags | (groupId >> 8)) & 0xFFFF);
                    dqPayload.write(groupId & 0xFF);
                } else
                    dqPayload.write((flags | groupId) & 0xFF);

                // write data length, 1 or 2 bytes.
                if (hasDataWithLongHeader) {
                    byte[] out = new byte[2];
                    out[0] = (byte) (dataLength >> 8);  // high byte
                    out[1] = (byte) (dataLength);  // low byte

                    try {
                        dqPayload.write(out);
                    } catch (IOException err) {
                        Logger.error(2, "DataWriteRequestMessage", err.getMessage()); return null; }
                }
                else {
                    dqPayload.write(dataLength & 0xFF);
                }

                // write data
                try { dqPayload.write(data); }
                catch (IOException err) { Logger.error(2, "DataWriteRequestMessage", err.getMessage()); return null; }
            }
        }
        // An empty groups array yields an empty result rather than null.
        return dqPayload.toByteArray();
    }
}
