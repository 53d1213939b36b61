/*
 * A packet of type 5 whose payload is the given bytes, unchanged.
 */
package com.dralelix.sdk.core;

class DirectPayloadMessage extends Packet {
    DirectPayloadMessage(byte[] payload) {
        this.data = payload;
        this.type = 5;
    }

    @Override
    byte[] getPayload() {
        return this.data;
    }
}
