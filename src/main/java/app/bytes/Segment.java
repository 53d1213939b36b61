/*
 * Models one node of a buffer's byte chain: a window data[pos..limit), flags for ownership and
 * sharing, and the next and prev links of the circular list.
 */
package app.bytes;

/**
 * A piece of a buffer: the readable bytes are {@code data[pos..limit)}. A buffer's segments form a
 * circular doubly-linked list, so the buffer's head.prev is its tail.
 */
final class Segment {
  /** Size of the arrays a buffer allocates for new segments. */
  static final int SIZE = 8192;

  final byte[] data;
  int pos;
  int limit;
  /** True when another buffer or byte string also references {@code data}. */
  boolean shared;
  /** True when this segment owns {@code data} and may append past {@code limit}. */
  final boolean owner;
  Segment next;
  Segment prev;

  Segment(byte[] data, int pos, int limit, boolean shared, boolean owner) {
    this.data = data;
    this.pos = pos;
    this.limit = limit;
    this.shared = shared;
    this.owner = owner;
  }

  /** Inserts {@code segment} after this one and returns it. */
  Segment push(Segment segment) {
    // Sets the new node's links before rewiring the neighbours. next must be non-null, so this
    // segment has to be linked into a list already.
    segment.prev = this;
    segment.next = next;
    next.prev = segment;
    next = segment;
    return segment;
  }
}
