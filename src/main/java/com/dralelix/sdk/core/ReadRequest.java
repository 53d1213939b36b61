package com.dralelix.sdk.core;

import java.util.Collection;
import java.util.Vector;

/**
 * Implements a READ message sent to a unit.*/
public class ReadRequest extends MultiMessage {

    /**
     * Creates a new READ message.
     *
     * @param frameData   the frame data of this message;
     * @param properties  the properties to read when this message is sent.
     */
    ReadRequest(Vector<Byte> frameData, Collection<? extends DqProperty> properties) {
        // The type is set after super(), so every instance reports READ.
        super(frameData, properties);
        this.type = OperationType.READ;
    }
}
