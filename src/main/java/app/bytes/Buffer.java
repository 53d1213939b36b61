/*
 * Keeps bytes in a ring of segments linked both ways, head being the first and head.prev the tail;
 * write copies only into an owned tail with room left, and size counts every byte written.
 * snapshot hands the buffer and a byte count to SegmentedByteString, except that zero bytes give a
 * plain empty ByteString.
 */
package app.bytes;

/**
 * Bytes held in a circular list of segments. Snapshots share the segment arrays instead of
 * copying them.
 */
public class Buffer {
  Segment head;
  long size;

  /** Appends {@code source}, filling the tail segment first and then new segments of Segment.SIZE. */
  public Buffer write(byte[] source) {
    int offset = 0;
    while (offset < source.length) {
      Segment tail = head == null ? null : head.prev;
      // Segments that do not own their array (taken from a byte string) are never written into.
      if (tail == null || !tail.owner || tail.limit == Segment.SIZE) {
        Segment segment = new Segment(new byte[Segment.SIZE], 0, 0, false, true);
        if (tail == null) {
          // The first segment is alone in the ring, its own next and prev.
          head = segment.prev = segment.next = segment;
        } else {
          tail.push(segment);
        }
        tail = segment;
      }
      // If the tail holds SIZE - 3 bytes and 10 remain, 3 go here and 7 into a new segment.
      int toCopy = Math.min(source.length - offset, Segment.SIZE - tail.limit);
      System.arraycopy(source, offset, tail.data, tail.limit, toCopy);
      tail.limit += toCopy;
      offset += toCopy;
      size += toCopy;
    }
    return this;
  }

  /** Returns the whole buffer as an immutable byte string. */
  public ByteString snapshot() {
    return snapshot((int) size);
  }

  /** Returns the first {@code byteCount} bytes as an immutable byte string over the segments. */
  public ByteString snapshot(int byteCount) {
    if (byteCount == 0) return new ByteString(new byte[0]);
    return new SegmentedByteString(this, byteCount);
  }
}
