/*
 * One shared instance that forwards both splitter calls to a single PacketCipher built with the
 * enum, so every caller uses that same object.
 */
package com.dralelix.sdk.core;

import java.util.List;

enum SharedPacketSplitter implements PacketSplitter {

    SHARED;

    final PacketSplitter delegate;

    SharedPacketSplitter() {
        delegate = new PacketCipher();
    }

    @Override
    public List<byte[]> split(byte[] data) {
        return delegate.split(data);
    }

    @Override
    public boolean accepts(byte[] data, PacketTransformer transformer) {
        return delegate.accepts(data, transformer);
    }
}
