package com.dralelix.sdk.core;

import com.dralelix.sdk.util.Logger;

import java.util.HashSet;

/**
 * Encapsulates an AuthCapaRep received from a unit - its payload starts with a 1-byte protocol
 * code. The codes 1 and 2 are recognized.
 */
class AuthCapaRepMessage extends Packet {

    private final static String LOG_TAG = "AuthCapaRepMessage";

    final HashSet<Byte> protocols = new HashSet<>();

    AuthCapaRepMessage() {
        this.type = 2;
    }

    AuthCapaRepMessage(byte[] b) {
        // The field initializer has run by the time parseProtocols() fills the set.
        super(b);
        byte[] payload = ProtocolParser.extractPayloadWithHeader(b);
        parseProtocols(payload);
    }

    @Override
    byte[] getPayload() {
        // Always an empty array: this message is only parsed, never built.
        Logger.info(2, LOG_TAG, "Unimplemented method \"getRawPayload\" for AuthCapaRepMessage");
        return new byte[0];
    }

    /**
     * Parses the list of protocols, then add them to the protocols set.
     *
     * @param payload the payload array, containing the protocols
     */
    void parseProtocols(byte[] payload) {
        if (payload == null || payload.length == 0) {
            Logger.info(2, LOG_TAG, "Empty payload found in AuthCapaRepMessage");
            return;
        }
        // Only the first payload byte is examined, so at most one protocol is added.
        byte protocolCode = payload[0];
        if (1 == protocolCode) {
            protocols.add((byte) 1);
        } else if (2 == protocolCode) {
            protocols.add((byte) 2);
        } else {
            Logger.info(2, LOG_TAG, "Unsupported protocol {} found in AuthCapaRepMessage", protocolCode);
        }
    }
}
