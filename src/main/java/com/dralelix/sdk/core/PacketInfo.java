package com.dralelix.sdk.core;

/**
 * Read or write configuration of a property: the identifier on the wire, the payload length in
 * bytes (0 means any length), the data kind and the conversion formula (null when there is none).
 */
class PacketInfo {
    short shortCode;
    int intCode;
    ValueType kind;
    String text;
    private String label;

    PacketInfo(int identifier, int payloadLen, int dataType) {
        this.shortCode = (short) identifier;
        this.intCode = payloadLen;
        this.kind = ValueType.values()[dataType];
    }

    void setText(String text) {
        this.text = text;
    }

    void setLabel(String label) {
        this.label = label;
    }
}
