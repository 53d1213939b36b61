/*
 * Presents the first byteCount bytes of a Buffer's segment chain as an immutable ByteString
 * without copying them. It keeps references to each segment's data array plus a directory of
 * offsets. Random access (getByte, rangeEquals) maps a logical position to a segment by a binary
 * search over that directory. Hashing, copying and writeTo walk the segments in order. Most text
 * and transformation methods first flatten the bytes into a plain ByteString and delegate to it,
 * paying a full copy on each call.
 */
package app.bytes;

import java.util.Arrays;

final class SegmentedByteString extends ByteString {
  final transient byte[][] segments;
  /** directory.length == segments.length * 2. */
  final transient int[] directory;

  SegmentedByteString(Buffer buffer, int byteCount) {
    super(null);
    Util.checkOffsetAndCount(buffer.size, 0, byteCount);

    // Walk through the buffer to count how many segments we'll need.
    int offset = 0;
    int segmentCount = 0;
    // Counts only the segments needed to cover byteCount bytes; any later segments of the buffer
    // are left out.
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      if (s.limit == s.pos) {
        throw new AssertionError("s.limit == s.pos"); // Empty segment.
      }
      offset += s.limit - s.pos;
      segmentCount++;
    }

    // Walk through the buffer again to assign segments and build the directory.
    this.segments = new byte[segmentCount][];
    // The first half holds each segment's cumulative end offset within this string, and the second
    // half holds its start index within its data array; e.g. segments of 3 and 5 bytes with
    // byteCount 6 give ends {3, 6}.
    this.directory = new int[segmentCount * 2];
    offset = 0;
    int s = 0;
    for (Segment segment = buffer.head; offset < byteCount; segment = segment.next) {
      segments[s] = segment.data;
      offset += segment.limit - segment.pos;
      // Only report having up to byteCount bytes.
      if (offset > byteCount) offset = byteCount;
      directory[s] = offset;
      directory[segments.length + s] = segment.pos;
      // Flags the segment as shared, because its array is now referenced here as well as by the
      // buffer.
      segment.shared = true;
      s++;
    }
  }

  /** Returns the index of the segment that contains the byte at {@code pos}. */
  private int segmentIndex(int pos) {
    // Searches the cumulative ends for pos + 1. An exact hit means that segment ends right after
    // pos, and otherwise the insertion point is the first segment whose end exceeds pos; e.g. with
    // ends {3, 6}, pos 2 finds index 0 and pos 3 gives insertion point 1.
    int i = Arrays.binarySearch(directory, 0, segments.length, pos + 1);
    return i >= 0 ? i : ~i;
  }

  private ByteString toByteString() {
    return new ByteString(toByteArray());
  }

  /**
   * Java serialization hook that writes a flat ByteString in place of this object, since segments
   * and directory are transient.
   */
  private Object writeReplace() {
    return toByteString();
  }

  @Override public String utf8() {
    return toByteString().utf8();
  }

  @Override public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ByteString) {
      ByteString that = (ByteString) o;
      if (that.size() == size() && rangeEquals(0, that, 0, size())) {
        return true;
      }
    }
    return false;
  }

  @Override public int hashCode() {
    int result = hash;
    // A cached 0 counts as not yet computed, so content that hashes to 0 is recomputed on every
    // call.
    if (result != 0) return result;

    result = 1;
    int segmentOffset = 0;
    int last = segments.length;
    for (int s = 0, pos; s < last; s++) {
      byte[] segment = segments[s];
      pos = directory[last + s];
      int limit = directory[s];
      int segmentSize = limit - segmentOffset;

      for (int i = pos, end = pos + segmentSize; i < end; i++) {
        // Folds each byte with the 31-multiplier scheme of java.util.Arrays.hashCode, segment by
        // segment, in logical order.
        result = 31 * result + segment[i];
      }

      segmentOffset = limit;
    }

    hash = result;
    return result;
  }

  @Override public byte getByte(int pos) {
    // Bounds check against the total size runs before the lookup, so an out-of-range pos never
    // reaches segmentIndex.
    Util.checkOffsetAndCount(directory[segments.length - 1], pos, 1);
    int segment = segmentIndex(pos);
    int segmentOffset = segment == 0 ? 0 : directory[segment - 1];
    int segmentPos = directory[segments.length + segment];
    return segments[segment][pos - segmentOffset + segmentPos];
  }

  @Override public String base64() {
    return toByteString().base64();
  }

  @Override public boolean rangeEquals(
      int offset, ByteString other, int otherOffset, int byteCount) {
    if (offset < 0 || offset > size() - byteCount) return false;

    for (int s = segmentIndex(offset); byteCount > 0; s++) {
      int segmentOffset = s == 0 ? 0 : directory[s - 1];
      // Reduces to directory[s] - offset, the bytes left in segment s; e.g. ends {3, 6}, offset 2
      // and byteCount 3 compare 1 byte in segment 0, then 2 in segment 1.
      int stepSize = Math.min(byteCount, segmentOffset + (directory[s] - segmentOffset) - offset);
      int segmentPos = directory[segments.length + s];

      if (!other.rangeEquals(otherOffset, segments[s], offset - segmentOffset + segmentPos,
          stepSize)) {
        return false;
      }

      offset += stepSize;
      otherOffset += stepSize;
      byteCount -= stepSize;
    }
    return true;
  }

  @Override public boolean rangeEquals(
      int offset, byte[] other, int otherOffset, int byteCount) {
    // Out-of-range windows on either side return false up front instead of throwing.
    if (offset < 0 || offset > size() - byteCount
        || otherOffset < 0 || otherOffset > other.length - byteCount) {
      return false;
    }
    for (int s = segmentIndex(offset); byteCount > 0; s++) {
      int segmentOffset = (s == 0 ? 0 : directory[s - 1]);
      int stepSize = Math.min(byteCount, segmentOffset + (directory[s] - segmentOffset) - offset);
      int segmentPos = directory[segments.length + s];
      if (!Util.arrayRangeEquals(
          segments[s], offset - segmentOffset + segmentPos, other, otherOffset, stepSize)) {
        return false;
      }

      offset += stepSize;
      otherOffset += stepSize;
      byteCount -= stepSize;
    }
    return true;
  }

  @Override public ByteString toAsciiLowercase() {
    return toByteString().toAsciiLowercase();
  }

  @Override public ByteString toAsciiUppercase() {
    return toByteString().toAsciiUppercase();
  }

  @Override public int size() {
    return directory[segments.length - 1];
  }

  @Override public String toString() {
    return toByteString().toString();
  }

  @Override public ByteString substring(int beginIndex, int endIndex) {
    return toByteString().substring(beginIndex, endIndex);
  }

  @Override public ByteString normalize() {
    return toByteString().normalize();
  }

  @Override public byte[] toByteArray() {
    byte[] result = new byte[directory[segments.length - 1]];
    int segmentOffset = 0;
    int last = segments.length;
    for (int s = 0, pos; s < last; s++) {
      pos = directory[last + s];
      int limit = directory[s];
      // Copies limit - segmentOffset live bytes of each segment, starting at its recorded start
      // index, into the next free slot of result.
      System.arraycopy(segments[s], pos, result, segmentOffset, limit - segmentOffset);
      segmentOffset = limit;
    }
    return result;
  }

  @Override public String hex() {
    return toByteString().hex();
  }

  @Override void writeTo(Buffer buffer) {
    int segmentOffset = 0;
    int last = segments.length;
    for (int s = 0, pos; s < last; s++) {
      pos = directory[last + s];
      int limit = directory[s];
      int byteCount = limit - segmentOffset;
      // Wraps the existing array in a new Segment instead of copying it. The first one becomes a
      // self-linked head, and later ones go to the current tail's (head.prev) push.
      Segment segment = new Segment(segments[s], pos, pos + byteCount, true, false);
      if (buffer.head == null) {
        buffer.head = segment.prev = segment.next = segment;
      } else {
        buffer.head.prev.push(segment);
      }
      segmentOffset = limit;
    }
    // Grows the size once by the running total, which equals size() after the loop.
    buffer.size += segmentOffset;
  }
}
