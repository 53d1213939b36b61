/*
 * Builds the fixed packet that opens the bootloader finish sequence; every instance carries the
 * same one-byte payload.
 */
package com.dralelix.sdk.core;

/**
 * First frame of the bootloader finish sequence, sent once every firmware chunk is acked. It is a
 * command-only frame (type 39): buildReply turns its one-byte payload into 44 51 00 cmd ~cmd.
 */
class BootloaderStateMessage extends Packet {

    /**
     * The command that follows the firmware chunks (7) and precedes the checksum (9).
     */
    private static final byte COMMAND = 8;

    BootloaderStateMessage() {
        this.type = 39;
    }

    @Override
    byte[] getPayload() {
        // A new array on each call, so a caller that changes it cannot affect later packets.
        return new byte[]{COMMAND};
    }
}
