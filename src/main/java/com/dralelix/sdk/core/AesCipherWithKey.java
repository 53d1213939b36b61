package com.dralelix.sdk.core;

class AesCipherWithKey extends DQV2Channel {
    AesCipherWithKey(int readAckTimeout, int writeAckTimeout) {
        super(readAckTimeout, writeAckTimeout);
        this.channelType = 255;
    }

    AesCipherWithKey(int readAckTimeout, int writeAckTimeout, byte[] bDqUiden) {
        super(readAckTimeout, writeAckTimeout, bDqUiden);
        this.channelType = 255;
    }
}
