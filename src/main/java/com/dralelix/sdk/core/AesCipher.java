/*
 * Encrypts and decrypts byte arrays with AES in CBC mode without cipher padding, using one 32-byte
 * key and one 16-byte IV fixed at construction. encode zero-fills its input to a 16-byte boundary
 * before encrypting, and decode returns the plaintext with any such fill still attached. Every
 * failure prints a stack trace and yields null instead of throwing.
 */
package com.dralelix.sdk.core;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AesCipher implements PacketTransformer {
    IvParameterSpec ivSpec = null;
    SecretKeySpec keySpec = null;
    Cipher cipher = null;
    private byte[] key;
    private byte[] iv;

    public AesCipher(byte[] key, byte[] iv) {
        // Any other key or IV length leaves both specs and the cipher null, so later encode and
        // decode calls end in a caught exception and return null.
        if (key != null && iv != null && key.length == 32 && iv.length == 16) {
            this.key = key;
            this.iv = iv;
            this.ivSpec = new IvParameterSpec(this.iv);
            this.keySpec = new SecretKeySpec(this.key, "AES");

            try {
                this.cipher = Cipher.getInstance("AES/CBC/NoPadding");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Example: 20 bytes with block size 16 give 20 % 16 = 4, so 12 zero bytes are appended for 32
     * in all; a 32-byte or empty input is copied unchanged.
     */
    private static byte[] padToBlock(byte[] data, byte padding, int blockSize) {
        byte[] result;
        if (data.length % blockSize != 0) {
            int blocks = blockSize - data.length % blockSize;
            int newLen = data.length + blocks;
            result = new byte[newLen];

            for(int i = 0; i < result.length; ++i) {
                if (i < data.length) {
                    result[i] = data[i];
                } else {
                    result[i] = 0;
                }
            }
        } else {
            result = new byte[data.length];
            System.arraycopy(data, 0, result, 0, data.length);
        }

        return result;
    }

    /**
     * Synchronized because the single Cipher object holds state between init and doFinal;
     * re-initialising on every call starts each message from the same key and IV.
     */
    @Override
    public synchronized byte[] encode(byte[] data) {
        try {
            this.cipher.init(Cipher.ENCRYPT_MODE, this.keySpec, this.ivSpec);
            return this.cipher.doFinal(padToBlock(data, (byte)0, 16));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * With NoPadding the input must be a whole number of 16-byte blocks, otherwise doFinal throws
     * and null is returned.
     */
    @Override
    public synchronized byte[] decode(byte[] data) {
        try {
            this.cipher.init(Cipher.DECRYPT_MODE, this.keySpec, this.ivSpec);
            return this.cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int getBlockSize() {
        return 16;
    }
}
