/*
 * Builds a DQV2Channel whose channelType is always 255, whatever type the caller passes to the
 * parent constructor.
 */
package com.dralelix.sdk.core;

class BasicChannel extends DQV2Channel {
    BasicChannel(int channelId, int channelType) {
        super(channelId, channelType);
        this.channelType = 255;
    }

    BasicChannel(int channelId, int channelType, byte[] options) {
        super(channelId, channelType, options);
        this.channelType = 255;
    }
}
