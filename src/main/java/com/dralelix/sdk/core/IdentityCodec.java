/*
 * PacketTransformer that returns the same array from encode and decode, with block size 0.
 */
package com.dralelix.sdk.core;

class IdentityCodec implements PacketTransformer
{

    @Override
    public byte[] encode(byte[] data)
    {
        return data;
    }

    @Override
    public byte[] decode(byte[] data)
    {
        return data;
    }

    @Override
    public int getBlockSize()
    {
        return 0;
    }
}
