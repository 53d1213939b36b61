/*
 * Decodes the application's Base64 auth key into raw bytes through Base64Util; decode checks
 * neither the length nor the content of the result.
 */
package com.dralelix.sdk.core;

/**
 * Turns the auth key the application gives to the SDK (Base64 text, as the SDK and application
 * ids) into the key bytes of the bootloader challenge answer. Bytes 0-3 and 16-19 are used, so
 * the key must hold at least 20 bytes.
 */
final class SecretDecoder {

    private SecretDecoder() {
    }

    /**
     * Malformed Base64 throws IllegalArgumentException, and a null key NullPointerException.
     */
    static byte[] decode(String key) {
        return Base64Util.decodeBase64(key);
    }
}
