package com.dralelix.sdk.core;

/**
 * Encodes and decodes raw byte[] packets.
 */
interface PacketTransformer {
    /**
     * Takes a byte[] and encodes it.
     *
     * @param data decoded byte[]
     * @return the encoded byte[]
     */
    byte[] encode(byte[] data);

    /**
     * Takes a byte[] and decodes it.
     *
     * @param data encoded byte[]
     * @return the decoded byte[], may be null
     */
    byte[] decode(byte[] data);

    /**
     * @return the block size of this transformer
     */
    int getBlockSize();
}
