/*
 * A reply packet: type 16 when built empty, or parsed from bytes by Packet.
 */
package com.dralelix.sdk.core;

/**
 * Implements a Reply message.
 */
class ReplyMessage extends Packet
{
    ReplyMessage()
    {
        this.type = 16;
    }

    ReplyMessage(byte[] buffer) {
        super(buffer);
    }
}
