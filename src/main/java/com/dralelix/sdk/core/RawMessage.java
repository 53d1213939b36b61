/*
 * Packet holding an untyped payload; type 127 packets are cast to it.
 */
package com.dralelix.sdk.core;

class RawMessage extends Packet
{
    RawMessage()
    {
    }

    RawMessage(byte[] payload)
    {
        super(payload);
    }
}
