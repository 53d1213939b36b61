/*
 * Connection lifecycle states keyed by integer code; fromCode finds a constant by code through
 * Lookup.find, passing UNKNOWN (-1) as default.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.Lookup;

public enum ConnectionState {
    IDLE(0),
    CONNECTING(1),
    CONNECTED(2),
    DISCONNECTING(3),
    CLOSED(4),
    UNKNOWN(-1);

    int code;

    private ConnectionState(int code) {
        this.code = code;
    }

    public static ConnectionState fromCode(int code) {
        return Lookup.find(ConnectionState.class, s -> s.code == code, UNKNOWN);
    }
}
