/*
 * Splits byte buffers into pieces and checks them against a PacketTransformer.
 */
package com.dralelix.sdk.core;

import java.util.List;

interface PacketSplitter {

    List<byte[]> split(byte[] data);

    boolean accepts(byte[] data, PacketTransformer transformer);

}
