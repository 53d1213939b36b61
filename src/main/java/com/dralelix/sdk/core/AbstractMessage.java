package com.dralelix.sdk.core;

import java.util.Vector;

/**
 * A Dralelix message type.
 */
public abstract class AbstractMessage
{

    protected OperationType type;
    private Vector<Byte> payload;


    AbstractMessage(Vector<Byte> payload) {
        // The vector is stored by reference, and getPayload() returns that same vector.
        this.payload = payload;
    }

    /**
     * Gets the payload of this message.
     *
     * @return a vector of bytes
     */
    Vector<Byte> getPayload() {
        return payload;
    }

    /**
     * Gets the message's type.
     * @return the type
     */
    public OperationType getType() {
        return type;
    }
}
