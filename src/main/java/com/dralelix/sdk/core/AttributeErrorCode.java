/*
 * Maps numeric GATT status codes to named constants; fromCode searches the constants for a
 * matching code through Lookup.find, passing UNKNOWN as the default value.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.Lookup;

/**
 * An enumeration of GATT error codes.
 */
public enum AttributeErrorCode {

    SUCCESS(0x00),
    READ_NOT_PERMITTED(0x02),
    WRITE_NOT_PERMITTED(0x03),
    INSUFFICIENT_AUTHENTICATION(0x05),
    REQUEST_NOT_SUPPORTED(0x06),
    INSUFFICIENT_ENCRYPTION(0x0f),
    INVALID_OFFSET(0x07),
    INVALID_ATTRIBUTE_LENGTH(0x0d),
    CONNECTION_CONGESTED(0x8f),
    FAILURE(0x101),
    UNKNOWN(0x101);

    int code;

    private AttributeErrorCode(int code) {
        this.code = code;
    }

    public static AttributeErrorCode fromCode(int code) {
        return Lookup.find(AttributeErrorCode.class, s -> s.code == code, UNKNOWN);
    }
}
