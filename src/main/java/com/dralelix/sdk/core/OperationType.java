package com.dralelix.sdk.core;

/**
 * Represents an IO operation type.
 */
public enum OperationType {
    /**
     * READ is used by ReadRequest, and SUBSCRIBE by SubscribeRequest.
     */
    READ,
    SUBSCRIBE,
    UNSUBSCRIBE,
    WRITE
}
