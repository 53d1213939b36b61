package com.dralelix.sdk.core;

public class DraleLixUnitWrapper {
    private DqObject dqObject;

    DraleLixUnitWrapper(DqObject dqObject) {
        this.dqObject = dqObject;
    }

    public static String toProtocolCharName(String uuidString) {
        if (BleUuids.PROTO_IN_CHAR.equalsIgnoreCase(uuidString)) {
            return "PROTO_IN_CHAR";
        } else if (BleUuids.PROTO_OUT_CHAR.equalsIgnoreCase(uuidString)) {
            return "PROTO_OUT_CHAR";
        } else {
            return BleUuids.PROTO_OUT_CHAR2.equalsIgnoreCase(uuidString) ? "PROTO_OUT_CHAR2" : uuidString;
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
        return this.dqObject.isConnected();
    }

    public boolean isConnected() {
        return this.dqObject.isConfigured();
    }

    @Override
    public String toString() {
        return super.toString() + "{dqObject=" + this.dqObject + "}";
    }
}
