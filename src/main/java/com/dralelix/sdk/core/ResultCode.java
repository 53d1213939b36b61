/*
 * Result codes with numeric values. fromCode finds the matching constant through Lookup.find and
 * falls back to UNKNOWN. toString appends the number, for example BUSY(4).
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.Lookup;

public enum ResultCode {
    SUCCESS(0),
    FAIL(1),
    NOT_READY(2),
    NOMEM(3),
    BUSY(4),
    DONE(5),
    UNSUPPORTED(6),
    PARM_INVALID(7),
    UNHANDLED(8),
    AUTH_FAILURE(9),
    RMT_DEV_DOWN(10),
    UNKNOWN(255);

    private final int code;

    ResultCode(int code) {
        this.code = code;
    }

    public static ResultCode fromCode(int code) {
        return Lookup.find(
                ResultCode.class, m -> m.code == code,
                UNKNOWN
        );
    }

    @Override
    public String toString() {
        return super.toString() + "(" + code + ")";
    }
}
