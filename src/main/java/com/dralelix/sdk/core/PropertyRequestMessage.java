/*
 * Builds a property request whose type follows the mode (0 read is 34, 1 subscribe is 35, 2 is
 * 38); its payload lists, for each property bound to a channel, the channel id byte followed by
 * the property key in one or two bytes.
 */
package com.dralelix.sdk.core;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.ByteArrayOutputStream;

/**
 * Implements a message sent to the unit to process a list of properties.
 */
class PropertyRequestMessage extends Packet {
    private SparseArray<DraleLixProperty> properties;

    DQUnit unit;

    PropertyRequestMessage(SparseArray<DraleLixProperty> ops, int mode, DataTranslator translator,
                           DQUnit unit, boolean isRetry) {
        switch (mode) {
            case 1: // subscribe
                type = 35;
                break;
            case 0: // read
                type = 34;
                break;
			case 2:
                type = 38;
                break;
            default:
                // Any other mode returns here, leaving type, properties and unit unset.
                return;
        }

        properties = ops;
        this.unit = unit;
    }

    PropertyRequestMessage(byte[] buffer) {
        super(buffer);
    }

    /**
     * Properties without a channel are left out, and the result is null when none has one, which
     * makes getPayload return null. SparseIntArray keeps keys ascending, so the payload is ordered
     * by key.
     */
    private SparseIntArray buildPropertyMap() {
        SparseIntArray map = new SparseIntArray();
        for (int i = 0; i < properties.size(); i++) {
            DQV2Channel channel = properties.get(properties.keyAt(i)).getDataType().channel;
            int key = properties.keyAt(i);
            if (channel != null) {
                map.put(key, channel.channelId);
            }
        }
        return map.size() > 0 ? map : null;
    }

    @Override
    byte[] getPayload() {
        SparseIntArray map = buildPropertyMap();
        return map == null ? null : encodeMap(map);
    }

    byte[] encodeMap(SparseIntArray map) {
        if (map == null) {
            return null;
        }

        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (int i = 0; i < map.size(); i++) {
            int key = map.keyAt(i) & 0xFFFF;
            // Only the low 8 bits of the channel id are written.
            int value = map.get(map.keyAt(i)) & 0xFF;

            payload.write(value);

            /* Keys from 64 up are coded in two octets */
            boolean useTwoOctetsToStoreKey = (key >= (1 << 6));
            /* Set the MSB to 1 to signal the fact that the key will be coded in two octets */
            int twoOctets = useTwoOctetsToStoreKey ? 0x80 : 0;

            // Example: key 300 (0x12C) with channel 4 writes 4, 0x81, 0x2C; key 10 with channel 4
            // writes 4, 10.
            if (useTwoOctetsToStoreKey) {
                payload.write(twoOctets | (key >> 8));
                key &= 0xFF;
            } else {
                key &= 0xFF;
                key |= twoOctets;
            }

            payload.write(key);
        }
        return payload.toByteArray();
    }
}
