/*
 * Holds the UUID strings that identify the device's GATT service and characteristics, plus small
 * enums for property types and command codes. GattClient.parseValue compares a changed
 * characteristic's UUID with uuidSerial to decide whether to decode it as a Packet. The command
 * enums expose their codes as single bytes through ValueCode.
 */
package com.dralelix.sdk.core;

import java.util.Arrays;
import java.util.List;

public class BleUuids {

    /**
     * Compared with equalsIgnoreCase against the characteristic UUID's string form, so these
     * upper-case letters still match the lower-case text that UUID.toString() produces.
     */
    public static String uuidSerial = "85279D3F-55E7-4963-8F34-09C40F0D935A";
    public static String uuidRead = "85279D3F-55E7-4963-8F34-09C40F0D935B";
    public static String uuidWrite = "85279D3F-55E7-4963-8F34-09C40F0D935C";

    public static String uuidOther = "88FE7F19-B739-4029-909B-38A74465DD7B";

    public interface ValueCode {
        byte getValue();
    }

    public interface NamedItem {
        String getName();
    }

    public enum PropertyType implements NamedItem {
        SDKToGino(0, "SDKToGino"),
        GinoToSDK(1, "GinoToSDK"),

        GpsTimeDateProperty(16, "GpsTimeDateProperty"),
        GpsPositionProperty(17, "GpsPositionProperty"),
        GpsSpeedDirectionProperty(18, "GpsSpeedDirectionProperty"),
        GpsSatelliteInfoProperty(19, "GpsSatelliteInfoProperty");

        /**
         * Built with Arrays.asList, so the list has a fixed size: set and get work, but add or
         * remove throws UnsupportedOperationException.
         */
        public static final List<PropertyType> gpsProperties = Arrays.asList(
                PropertyType.GpsTimeDateProperty,
                PropertyType.GpsPositionProperty,
                PropertyType.GpsSpeedDirectionProperty,
                PropertyType.GpsSatelliteInfoProperty);

        final String name;

        PropertyType(int value, String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    public enum ControlCommand implements ValueCode {
        GET_APPLICATION_VERSION(0),
        GET_BOOTLOADER_VERSION(1),
        GET_BOOTLOADER_STATE(12), // 0C
        ENABLE_DISABLE_SIGNAL(0x10), // 16
        RESET(0x20); // 32

        final byte value;

        /**
         * The int code is narrowed to a byte by the cast; every code listed is below 128, so none
         * turns negative.
         */
        ControlCommand(int value) {
            this.value = (byte) value;
        }

        @Override
        public byte getValue() {
            return value;
        }
    }

    public enum InfoCommand implements ValueCode {

        GET_APPLICATION_VERSION(0),
        GET_BOOTLOADER_VERSION(1),
        GET_BOOTLOADER_STATE(12),
        GET_UNIT_DESCRIPTION(4),
        GET_FIRMWARE_VERSION(0x14); // 20


        final byte value;

        /**
         * Same narrowing as ControlCommand; the largest code here is 0x14 (20), well inside the
         * byte range.
         */
        InfoCommand(int value) {
            this.value = (byte) value;
        }

        @Override
        public byte getValue() {
            return value;
        }
    }

}
