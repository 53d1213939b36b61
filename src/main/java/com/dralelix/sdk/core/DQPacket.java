package com.dralelix.sdk.core;

/**
 * frame of type 2; reset() sets version to 1 and deviceId to 255
 */
class DQPacket extends Packet {
    int version;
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
        this.version = 1;
        deviceId = 255;
    }

    @Override
    byte[] getPayload() {
        return this.payload;
    }

    int deviceId;
}
