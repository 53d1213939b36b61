package com.dralelix.sdk.core;

class AesCipherWithKey extends SecuritySettings {
    AesCipherWithKey(int readAckTimeout, int writeAckTimeout) {
        super(readAckTimeout, writeAckTimeout);
        this.writeType = 255;
    }

    AesCipherWithKey(int readAckTimeout, int writeAckTimeout, byte[] bDqUiden) {
        super(readAckTimeout, writeAckTimeout, bDqUiden);
        this.writeType = 255;
    }
}
