/*
 * Static copies and conversions of byte arrays; every method returns a new array and leaves its
 * input unchanged.
 */
package com.dralelix.sdk.util;

import java.util.Arrays;
import java.util.Collection;

/**
 * Byte array helpers.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * A new array of the given length holding src, the rest filled with fill: before src when atStart,
     * else after it.
     */
    public static byte[] pad(byte[] src, int length, byte fill, boolean atStart) {
        byte[] out = new byte[length];
        Arrays.fill(out, fill);
        // Example: src {1, 2}, length 4, fill 0, atStart true gives {0, 0, 1, 2}; a length shorter
        // than src makes arraycopy throw.
        System.arraycopy(src, 0, out, atStart ? length - src.length : 0, src.length);
        return out;
    }

    /**
     * The bytes in iteration order.
     */
    public static byte[] toByteArray(Collection<Byte> bytes) {
        byte[] out = new byte[bytes.size()];
        int i = 0;
        for (Byte b : bytes) {
            // A null element throws NullPointerException on unboxing.
            out[i++] = b;
        }
        return out;
    }

    /**
     * A reversed copy of data.
     */
    public static byte[] reverse(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = data[data.length - 1 - i];
        }
        return out;
    }

    /**
     * The last n bytes of data.
     */
    public static byte[] takeLast(byte[] data, int n) {
        // n larger than data.length throws, and n of 0 gives an empty array.
        return Arrays.copyOfRange(data, data.length - n, data.length);
    }

    /**
     * Each byte as an unsigned value (0..255).
     */
    public static short[] toShorts(byte[] data) {
        short[] out = new short[data.length];
        for (int i = 0; i < data.length; i++) {
            // e.g. byte -1 (0xFF) becomes 255.
            out[i] = (short) (data[i] & 0xFF);
        }
        return out;
    }
}
