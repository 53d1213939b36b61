/*
 * Derives small sizes from flag bits: the 0x20 bit of flags, the 0x80 bit of the second argument
 * and either the 0x40 or the 0x80 bit of flags each add one to a fixed base, and -1 comes back
 * where a needed bit is missing.
 */
package com.dralelix.sdk.core;

final class FrameFlags {

    static int extendedSize(int flags, int i) {
        return hasTypeFlag(flags) ? (5 + (hasPrefixFlag(flags) ? 1 : 0) + (hasHighFlag(i) ? 1 : 0)) & 255 : -1;
    }

    static int baseSize(int flags, int i) {
        return (4 + (hasPrefixFlag(flags) ? 1 : 0) + (hasHighFlag(i) ? 1 : 0)) & 255;
    }

    static int sizeIfPresent(int flags, int i) {
        return hasHighFlag(i) ? (4 + (hasPrefixFlag(flags) ? 1 : 0)) & 255 : -1;
    }

    static int sizeOf(int flags) {
        return (3 + (hasPrefixFlag(flags) ? 1 : 0)) & 255;
    }

    static boolean hasTypeFlag(int flags) {
        int mask = 32;
        return (flags & mask) == mask;
    }

    static boolean hasHighFlag(int flags) {
        int mask = 0x80;
        return (flags & mask) == mask;
    }

    static boolean hasPrefixFlag(int flags) {
        int highPresent = 0x80;
        int lowPresent = 64;
        return (flags & highPresent) == highPresent || (flags & lowPresent) == lowPresent;
    }

    /**
     * Example: flags 0x60 with i 0x80 give extendedSize 5+1+1 = 7, so 8, while flags 0x40 with i 0
     * give baseSize 4+1 = 5, so 6; the -1 of extendedSize cannot reach here because it is only
     * called with the 0x20 bit set.
     */
    static int adjustedSize(int flags, int i) {
        int size = hasTypeFlag(flags) ? extendedSize(flags, i) : baseSize(flags, i);
        return size + 1;
    }

}
