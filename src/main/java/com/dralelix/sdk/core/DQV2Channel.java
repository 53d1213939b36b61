/*
 * Base type for protocol channels, identified by a channel id (default -1) and a type (default
 * 255). The static factory picks a concrete subclass by type. The base parse accepts no data and
 * returns false.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.Logger;

class DQV2Channel {

    int channelId = -1;
    int channelType = 255;

    DQV2Channel(){}

    DQV2Channel(int channelId) { this(); this.channelId = channelId; }

    DQV2Channel(int channelId, int channelType) { this(); this.channelId = channelId; this.channelType = channelType; }

    /**
     * The fields are assigned before parse runs, so parse can rely on channelId and channelType.
     */
    DQV2Channel(int channelId, int channelType, byte[] data) { this(channelId, channelType);
        parse(data);
    }

    /**
     * Type 1 maps to SimpleChannel, 255 to BasicChannel and 0 to CanChannel. data is passed on
     * only when it is non-empty. An unknown type or a constructor exception returns null.
     */
    static DQV2Channel create(int channelId, int channelType, int que, byte[] data)  {
        try {
            // The que argument reaches only the type 255 and type 0 channels. Type 1 ignores both
            // que and data.
            switch (channelType) {
                case 1:
                    return new SimpleChannel(channelId);
                case 255:
                    if (data != null && data.length > 0)
                        return new BasicChannel(channelId, que, data);
                    else
                        return new BasicChannel(channelId, que);
                case 0:
                    if (data != null && data.length > 0)
                        return new CanChannel(channelId, que, data);
                    else
                        return new CanChannel(channelId, que);
            }
        } catch (Exception err){ Logger.error(2, "DQV2Channel", err.getMessage()); }

        return null;
    }

    /**
     * Ignores the packet and reports false.
     */
    boolean parse(byte[] packet) { return false; }

}
