/*
 * Single-byte configuration opcodes exposed through BleUuids.ValueCode.getValue; the high nibble
 * groups them: 0x0 connection, 0x1 flash, 0x2 configuration, 0x3 data log, with 0xFF as
 * UNSUPPORTED.
 */
package com.dralelix.sdk.core;

/***
 * Enumeration of possible config commands
 */
enum ConfigCommand implements BleUuids.ValueCode {
    CONNECTION_GRACEFULLYRELEASE((byte) 0x00),
    FLASH_GETSTATUS((byte) 0x10),
    FLASH_ERASE((byte) 0x11),
    FLASH_GETDATA((byte) 0x12),
    FLASH_STARTSTOPDATA((byte) 0x13),
    CONFIGURATION_STOREID((byte) 0x20),
    CONFIGURATION_GETID((byte) 0x21),
    DATALOG_SETMODE((byte) 0x30),
    DATALOG_GETSTATUS((byte) 0x31),
    UNSUPPORTED((byte) 0xFF);

    final byte value;

    ConfigCommand(byte val) {
        this.value = val;
    }

    @Override
    public byte getValue() {
        return value;
    }
}
