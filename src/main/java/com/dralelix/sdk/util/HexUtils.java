/*
 * Formats byte arrays as spaced upper-case hex text for log lines.
 */
package com.dralelix.sdk.util;

/**
 * Hex text of bytes, for logs.
 */
public final class HexUtils {

    private HexUtils() {
    }

    /**
     * Two upper-case hex digits per byte, separated by spaces.
     */
    public static String toHex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            if (text.length() > 0) {
                text.append(' ');
            }
            // Masking with 0xFF prints negative bytes as 80 to FF, e.g. -1 as "FF"; an empty array
            // gives no text.
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }
}
