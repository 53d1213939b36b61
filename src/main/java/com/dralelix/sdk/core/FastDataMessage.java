/*
 * Carries a structured frame; type 50 routes it to onStructuredData.
 */
package com.dralelix.sdk.core;

class FastDataMessage extends Packet
{
    byte[] frame;

    FastDataMessage()
    {
    }

    FastDataMessage(byte[] payload)
    {
        type = 50;
        this.frame = payload;
    }
}
