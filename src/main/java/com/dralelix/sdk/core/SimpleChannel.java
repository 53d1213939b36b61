package com.dralelix.sdk.core;

/**
 * Implements the channel options specific to channels of type DQ_CH_SIMPLE.
 */
class SimpleChannel extends DQV2Channel {

    SimpleChannel(int channelId) {
        super(channelId);
        // Simple channels use type 1, CAN channels type 0.
        this.channelType = 1; // simple channel type
    }
}
