/*
 * Chooses between the bootloader and application paths, as in IdleState and ValuePacket.
 */
package com.dralelix.sdk.core;

public enum Mode{
    BOOTLOADER(0),
    APPLICATION(1);

    Mode(int value) {}
}
