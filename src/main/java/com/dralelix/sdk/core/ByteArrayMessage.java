/*
 * A packet built straight from a byte array through the Packet constructor.
 */
package com.dralelix.sdk.core;

class ByteArrayMessage extends Packet {
    ByteArrayMessage(byte[] payload) { super(payload); }
}
