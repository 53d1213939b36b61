package com.dralelix.sdk.core;

public interface PacketValidator {
    boolean isValid(byte[] packet);
    boolean accepts(Packet packet);
    boolean isHandshake(byte[] packet);
    boolean isRejected(Packet packet);
}
