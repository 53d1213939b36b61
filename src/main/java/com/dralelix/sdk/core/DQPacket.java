package com.dralelix.sdk.core;

import java.util.ArrayList;

/**
 * frame of type 2; reset() sets length to 1 and maxValue to 255
 */
class DQPacket extends Packet {
    int length;
    byte[] payload = new byte[0];

    DQPacket() {
        this.type = 2;
        reset();
    }

    DQPacket(byte[] payload) {
        this.type = 2;
        // the array is stored as passed, so later changes by the caller show through getPayload()
        this.payload = payload;
        reset();
    }

    private void reset() {
        this.length = 1;
        new ArrayList<>();
        maxValue = 255;
    }

    @Override
    byte[] getPayload() {
        return this.payload;
    }

    int maxValue;
}
