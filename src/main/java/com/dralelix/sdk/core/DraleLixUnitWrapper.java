/*
 * Read-only facade over a DqObject: name, serial number taken from the object id, readiness from
 * isConfigured and connection state, each delegated to the wrapped object.
 */
package com.dralelix.sdk.core;

public class DraleLixUnitWrapper {
    private DqObject dqObject;

    DraleLixUnitWrapper(DqObject dqObject) {
        this.dqObject = dqObject;
    }

    /**
     * Compares case-insensitively against three BleUuids strings and returns a protocol label; any
     * other input comes back unchanged.
     */
    public static String toProtocolCharName(String uuidString) {
        if (BleUuids.uuidRead.equalsIgnoreCase(uuidString)) {
            return "PROTO_IN_CHAR";
        } else if (BleUuids.uuidSerial.equalsIgnoreCase(uuidString)) {
            return "PROTO_OUT_CHAR";
        } else {
            return BleUuids.uuidWrite.equalsIgnoreCase(uuidString) ? "PROTO_OUT_CHAR2" : uuidString;
        }
    }

    DqObject getDqObject() {
        return this.dqObject;
    }

    public String getName() {
        return this.dqObject.getName();
    }

    public String getSerialNumber() {
        return this.dqObject.getObjectId();
    }

    public boolean isReady() {
        return this.dqObject.isConfigured();
    }

    public boolean isConnected() {
        return this.dqObject.isConnected();
    }

    @Override
    public String toString() {
        return super.toString() + "{dqObject=" + this.dqObject + "}";
    }
}
