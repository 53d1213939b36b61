package com.dralelix.sdk.core;

/**
 * Encapsulates an EmptyMessage received from a unit.
 */
class EmptyMessage extends Packet {
    /**
     * Sets no type.
     */
    EmptyMessage() {

    }

    EmptyMessage(byte[] b) {
        super(b);
    }

}
