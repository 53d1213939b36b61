/*
 * A packet of type 113 when created empty; otherwise it is parsed from bytes.
 */
package com.dralelix.sdk.core;

class ResetMessage extends Packet {

    ResetMessage() { this.type = 113; }

    ResetMessage(byte[] message) { super(message); }
}
