package com.dralelix.sdk.core;

import java.util.Collection;
import java.util.Vector;

/**
 * Implements a SUBSCRIBE message sent to a unit.*/
public class SubscribeRequest extends MultiMessage {
    /**
     * Creates a new SUBSCRIBE message.
     *
     * @param frameData   the frame data of this message;
     * @param properties  the properties to subscribe to.
     */
    SubscribeRequest(Vector<Byte> frameData, Collection<? extends DqProperty> properties) {
        super(frameData, properties);
        // The type is set after super(), so every instance reports SUBSCRIBE.
        this.type = OperationType.SUBSCRIBE;
    }
}
