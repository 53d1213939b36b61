/*
 * A packet with no type of its own, built either empty or from bytes.
 */
package com.dralelix.sdk.core;

class GenericMessage extends Packet {
    GenericMessage() {}

    GenericMessage(byte[] message) { super(message); }
}
