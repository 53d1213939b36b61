/*
 * Creates a UnitHandle from a serial string, passing it unchanged to the superclass.
 */
package com.dralelix.sdk.core;

/**
 * A {@link UnitHandle} built from a serial string.
 */
public class SerialHardwareId extends UnitHandle {
    public SerialHardwareId(String serial) {
        super(serial);
    }
}
