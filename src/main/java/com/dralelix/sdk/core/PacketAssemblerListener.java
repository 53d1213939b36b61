/*
 * Receives assembled legacy and extended packets and sends raw packets to a unit.
 */
package com.dralelix.sdk.core;

public interface PacketAssemblerListener {
    boolean sendToUnit(byte[] packet);
    boolean onLegacyPacket(Packet packet);
    boolean onExtendedPacket(Packet packet);
}
