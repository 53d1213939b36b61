package com.dralelix.sdk.core;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Implements a ChannelMap message parser.
 * <p>
 * It contains the options of the channels available for the unit.
 */
class ChannelMapMessage extends Packet {

    /**
     * Parses each option from the frame and stores it to the set of options.
     *
     * @param optionsData the list of byte containing the options
     */
    private void parseOptions(byte[] optionsData) {
        if (optionsData == null) {
            return;
        }
        int i = 0;
        // Each record is type, id and length bytes, then length option bytes. A truncated record
        // ends parsing, and the bytes read so far are kept.
        while (i + 3 <= optionsData.length) {
            int channelType = optionsData[i++] & 0xFF;
            int channelId = optionsData[i++] & 0xFF;
            int lengthOfData   = optionsData[i++] & 0xFF;

            if (lengthOfData > optionsData.length - i) {
                break;
            }

            byte[] options = Arrays.copyOfRange(optionsData, i, i + lengthOfData);
            i += lengthOfData;

            DQV2Channel channel = DQV2Channel.create(
                    channelId, channelType, 0, options);

            if (channel != null) {
                // A repeated channel id replaces the earlier channel, and channels that create()
                // rejects are skipped.
                this.channels.put(channelId, channel);
            }
        }
    }

    HashMap<Integer, DQV2Channel> channels;

    ChannelMapMessage() {
        this.type = 17;
        channels = new HashMap<>();
    }

    ChannelMapMessage(byte[] payload) {
        // this() must run first, because it sets the type and creates the map that parseOptions
        // fills.
        this();
        payload = ProtocolParser.extractPayloadWithHeader(payload);
        parseOptions(payload);
    }
}
