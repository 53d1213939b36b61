/*
 * Checks that a snapshot of a buffer whose data spans several segments behaves like a flat
 * ByteString built from the same bytes. It also checks that byte reads and range comparisons are
 * correct on both sides of a segment boundary.
 */
package app.bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class SegmentedByteStringTest {

    private static final int SIZE = Segment.SIZE;

    /**
     * Seeding Random with count makes the bytes the same on every run for a given length.
     */
    private static byte[] bytes(int count) {
        byte[] bytes = new byte[count];
        new Random(count).nextBytes(bytes);
        return bytes;
    }

    @Test
    public void snapshotActsLikeTheFlatBytes() {
        byte[] flat = bytes(2 * SIZE + 100);
        // Writing 100 bytes first and then the rest makes the data cross segment limits at points
        // other than the start.
        Buffer buffer = new Buffer().write(Arrays.copyOf(flat, 100)).write(Arrays.copyOfRange(flat, 100, flat.length));
        // the last of the three segments is used only in part
        ByteString snapshot = buffer.snapshot(2 * SIZE + 50);
        ByteString expected = new ByteString(Arrays.copyOf(flat, 2 * SIZE + 50));
        assertTrue(snapshot instanceof SegmentedByteString);
        // Equality is checked in both directions, flat against segmented and segmented against
        // flat.
        assertTrue(snapshot.equals(expected) && expected.equals(snapshot));
        assertEquals(expected.hashCode(), snapshot.hashCode());
        assertArrayEquals(expected.toByteArray(), snapshot.toByteArray());
        // The range SIZE-3 to SIZE+3 straddles the first segment boundary.
        assertEquals(expected.substring(SIZE - 3, SIZE + 3), snapshot.substring(SIZE - 3, SIZE + 3));
        assertEquals(expected.hex(), snapshot.hex());
        Buffer copy = new Buffer();
        snapshot.writeTo(copy);
        assertEquals(expected, copy.snapshot());
    }

    @Test
    public void segmentBoundaries() {
        byte[] flat = bytes(SIZE + 10);
        ByteString snapshot = new Buffer().write(flat).snapshot();
        assertEquals(flat[SIZE - 1], snapshot.getByte(SIZE - 1));
        assertEquals(flat[SIZE], snapshot.getByte(SIZE));
        assertEquals(flat[SIZE + 9], snapshot.getByte(SIZE + 9));
        // Index SIZE+10 is one past the last byte of the SIZE+10 bytes.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> snapshot.getByte(SIZE + 10));
        // The 15 bytes from SIZE-5 run across the boundary, 5 before it and 10 after.
        assertTrue(snapshot.rangeEquals(SIZE - 5, flat, SIZE - 5, 15));
        assertFalse(snapshot.rangeEquals(SIZE - 5, flat, SIZE - 4, 14));
        // 11 bytes from SIZE would need byte SIZE+10, which does not exist, so the comparison is
        // false rather than an exception.
        assertFalse(snapshot.rangeEquals(SIZE, flat, SIZE, 11));
        assertFalse(snapshot.rangeEquals(-1, flat, 0, 1));
        // Asking for more bytes than the buffer holds throws.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new Buffer().write(flat).snapshot(SIZE + 11));
        assertEquals(0, new Buffer().snapshot().size());
    }
}
