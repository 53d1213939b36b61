/*
 * A packet of type 6 when created empty, whose payload is its stored data.
 */
package com.dralelix.sdk.core;

class StatusMessage extends Packet {

    StatusMessage() { this.type = 6; }

    StatusMessage(byte[] payload) { super(payload); }

    @Override
    byte[] getPayload() { return this.data; }
}
