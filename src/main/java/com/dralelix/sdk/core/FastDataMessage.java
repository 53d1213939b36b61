package com.dralelix.sdk.core;

class FastDataMessage extends Packet
{
    byte[] data2;

    FastDataMessage()
    {
    }

    FastDataMessage(byte[] payload)
    {
        type = 50;
        this.data2 = payload;
    }
}
