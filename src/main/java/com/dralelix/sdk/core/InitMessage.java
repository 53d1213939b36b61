package com.dralelix.sdk.core;

/**
 * Implements an Init message.
 */
class InitMessage extends Packet {

    InitMessage() {
        // Init frames use type 1.
        this.type = 1;
    }

    InitMessage(byte[] buffer) {
        super(buffer);
    }
}
