/*
 * Holds an immutable byte sequence in one array and derives text forms (UTF-8, Base64, hex), ASCII
 * case-changed copies and subranges from it. Comparisons always go through the other string's
 * rangeEquals(int, byte[], int, int), so a subclass that overrides that overload sees both sides
 * of equals. The hash is cached in a transient field, so after deserialization it starts at 0 and
 * is recomputed on first use.
 */
package app.bytes;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Immutable sequence of bytes held in one flat array. SegmentedByteString passes no array and
 * overrides every accessor to read the buffer's segments instead.
 */
public class ByteString implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * Indexed by a nibble value 0–15 and gives lowercase digits.
   */
  private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

  /** The bytes, never copied or changed after construction. */
  final byte[] data;
  /** Cached hashCode; 0 means not yet computed. */
  transient int hash;

  /** Wraps {@code data} without copying it, so the caller must not change the array afterwards. */
  public ByteString(byte[] data) {
    this.data = data;
  }

  public String utf8() {
    // Malformed UTF-8 sequences decode to the replacement character rather than throwing.
    return new String(data, StandardCharsets.UTF_8);
  }

  public String base64() {
    return Base64.getEncoder().encodeToString(data);
  }

  public String hex() {
    // Two characters per byte, high nibble first.
    char[] result = new char[data.length * 2];
    int c = 0;
    for (byte b : data) {
      // The mask drops the sign bits that the shift copies in: byte 0xAB is -85, -85 >> 4 is -6,
      // and -6 & 0xf is 10, so the pair written is 'a' then 'b'.
      result[c++] = HEX_DIGITS[(b >> 4) & 0xf];
      result[c++] = HEX_DIGITS[b & 0xf];
    }
    return new String(result);
  }

  public ByteString toAsciiLowercase() {
    // Works on a copy, so this string's array never changes. Only bytes A–Z move, so non-ASCII
    // bytes (negative values) pass through unchanged.
    byte[] lower = data.clone();
    for (int i = 0; i < lower.length; i++) {
      if (lower[i] >= 'A' && lower[i] <= 'Z') lower[i] += 'a' - 'A';
    }
    return new ByteString(lower);
  }

  public ByteString toAsciiUppercase() {
    byte[] upper = data.clone();
    for (int i = 0; i < upper.length; i++) {
      if (upper[i] >= 'a' && upper[i] <= 'z') upper[i] -= 'a' - 'A';
    }
    return new ByteString(upper);
  }

  /** Returns the bytes from {@code beginIndex} (inclusive) to {@code endIndex} (exclusive). */
  public ByteString substring(int beginIndex, int endIndex) {
    // begin == end is allowed and gives an empty string.
    if (beginIndex < 0 || endIndex > data.length || endIndex < beginIndex) {
      throw new IllegalArgumentException(
          "substring(" + beginIndex + ", " + endIndex + ") of size " + data.length);
    }
    // The full range returns this instead of copying.
    if (beginIndex == 0 && endIndex == data.length) return this;
    return new ByteString(Arrays.copyOfRange(data, beginIndex, endIndex));
  }

  /** Returns the same bytes as a flat ByteString; a flat one is already normal and returns itself. */
  public ByteString normalize() {
    return this;
  }

  public byte getByte(int pos) {
    return data[pos];
  }

  public int size() {
    return data.length;
  }

  /** Returns a copy of the bytes. */
  public byte[] toByteArray() {
    // A clone, so changes to the result never reach this string.
    return data.clone();
  }

  /** Appends these bytes to {@code buffer}. */
  void writeTo(Buffer buffer) {
    buffer.write(data);
  }

  /** Compares through {@code other}'s byte[] form so flat and segmented strings compare both ways. */
  public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
    // Swaps the roles so the check runs on other's own storage and bounds.
    return other.rangeEquals(otherOffset, data, offset, byteCount);
  }

  public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
    // Bounds are written as offset <= length - byteCount, so no sum can overflow. Any out-of-range
    // request gives false instead of throwing.
    return offset >= 0 && offset <= data.length - byteCount
        && otherOffset >= 0 && otherOffset <= other.length - byteCount
        && Util.arrayRangeEquals(data, offset, other, otherOffset, byteCount);
  }

  @Override public boolean equals(Object o) {
    if (o == this) return true;
    // Sizes must match before the byte compare, so a longer string that merely starts with these
    // bytes is not equal.
    return o instanceof ByteString
        && ((ByteString) o).size() == data.length
        && ((ByteString) o).rangeEquals(0, data, 0, data.length);
  }

  /** Same value as {@code Arrays.hashCode(toByteArray())}, for flat and segmented strings alike. */
  @Override public int hashCode() {
    int result = hash;
    // A real hash of 0 cannot be told apart from the not-computed marker, so it is recomputed on
    // every call.
    return result != 0 ? result : (hash = Arrays.hashCode(data));
  }

  @Override public String toString() {
    // For bytes 0x01 0xff this gives "[hex=01ff]".
    return data.length == 0 ? "[size=0]" : "[hex=" + hex() + "]";
  }
}
