/*
 * Plain holder for one property's wire settings, filled by its constructor and setters.
 */
package com.dralelix.sdk.core;

/**
 * Read or write configuration of a property: the identifier on the wire, the payload length in
 * bytes (0 means any length), the data kind and the conversion formula (null when there is none).
 */
class PacketInfo {
    short identifier;
    int payloadLength;
    ValueType kind;
    String formula;
    private String visibility;

    PacketInfo(int identifier, int payloadLen, int dataType) {
        // The cast keeps only the low 16 bits, e.g. 0x12345 becomes 0x2345.
        this.identifier = (short) identifier;
        this.payloadLength = payloadLen;
        // dataType indexes ValueType by declaration order; a value outside that range throws
        // ArrayIndexOutOfBoundsException.
        this.kind = ValueType.values()[dataType];
    }

    void setFormula(String formula) {
        this.formula = formula;
    }

    void setVisibility(String visibility) {
        this.visibility = visibility;
    }
}
