/*
 * A packet of type 3 that returns the byte array it was given, as stored.
 */
package com.dralelix.sdk.core;

class BlobMessage extends Packet {

    byte[] payload;

    BlobMessage(byte[] payload) {
        this.payload = payload;
        this.type = 3;
    }

    @Override
    byte[] getPayload() {
        return this.payload;
    }
}
