/*
 * Reads unsigned values from a ByteBuffer and copies out the bytes written to it.
 */
package com.dralelix.sdk.util;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * ByteBuffer reads. The reads advance the buffer and let BufferUnderflowException through.
 */
public final class BufferUtils {

    private BufferUtils() {
    }

    /**
     * The next byte, unsigned (0..255).
     */
    public static short readUnsignedByte(ByteBuffer buffer) {
        return (short) (buffer.get() & 0xFF);
    }

    /**
     * The next two bytes in the buffer's order, unsigned (0..65535).
     */
    public static int readUnsignedShort(ByteBuffer buffer) {
        // The mask undoes sign extension: bytes FF FF read as short -1 and give 65535.
        return buffer.getShort() & 0xFFFF;
    }

    /**
     * The bytes written so far: from the start of the backing array up to the position.
     */
    public static byte[] toByteArray(ByteBuffer buffer) {
        // Needs an accessible backing array (array() throws otherwise) and ignores the limit:
        // offset 0, position 5 gives the first 5 bytes.
        return Arrays.copyOfRange(buffer.array(), buffer.arrayOffset(), buffer.arrayOffset() + buffer.position());
    }
}
