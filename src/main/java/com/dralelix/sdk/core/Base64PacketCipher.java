/*
 * Supplies PacketCipher's AES key and expected header from Base64-decoded material: bytes 0 to 31
 * become the key and bytes 32 to 63 the header.
 */
package com.dralelix.sdk.core;

import android.util.Base64;

import java.util.Arrays;

class Base64PacketCipher extends PacketCipher {
    final byte[] keyMaterial;

    public Base64PacketCipher(String material) {
        keyMaterial = Base64.decode(material, Base64.DEFAULT);
    }

    @Override public byte[] getKeyBytes() {
        return Arrays.copyOfRange(keyMaterial, 0, 32);
    }

    @Override protected byte[] getExpectedHeader() {
        return Arrays.copyOfRange(keyMaterial, 32, 64);
    }
}
