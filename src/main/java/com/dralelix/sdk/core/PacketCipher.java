/*
 * Checks and answers a 128-byte server packet. split() decrypts four 32-byte blocks with the fixed
 * key and IV. unpack() then reassembles fields scattered across them, rejects the packet unless a
 * 32-byte value matches getExpectedHeader() and four 8-byte markers match, and encrypts two
 * 32-byte interleavings with that value as key. Subclasses can replace the key and expected header
 * through the protected getters, while the IV always comes from getIvBytes(). accepts() is
 * separate and only checks a transformer's decoding of a packet.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts a 128-byte packet as four AES blocks, checks its header and markers and
 * builds the answer: the encrypted answer packet, the interleaved timestamp block and the key block.
 */
class PacketCipher implements PacketSplitter {

    public PacketCipher() {}

    /**
     * The slicing runs outside the try: a null input or one shorter than 96 bytes throws from
     * copyOfRange, and one of 96 to 127 bytes has its last block zero-filled.
     */
    @Override public final List<byte[]> split(byte[] fromServer) {

        byte[] blockA = Arrays.copyOfRange(fromServer, 0, 32);
        byte[] blockB = Arrays.copyOfRange(fromServer, 32, 64);
        byte[] blockC = Arrays.copyOfRange(fromServer, 64, 96);
        byte[] blockD = Arrays.copyOfRange(fromServer, 96, 128);

        try {
            // Each block is decrypted on its own with the same key and IV, so CBC chaining
            // restarts at every 32-byte block.
            byte[] unpackA = aesDecrypt(blockA);
            byte[] unpackB = aesDecrypt(blockB);
            byte[] unpackC = aesDecrypt(blockC);
            byte[] unpackD = aesDecrypt(blockD);

            return unpack(unpackA, unpackB, unpackC, unpackD);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns false for null input, a null decoding or a decoding shorter than two bytes.
     */
    @Override public final boolean accepts(byte[] fromServer, PacketTransformer transformer) {
        if (fromServer==null)
            return false;

        byte[] decoded = transformer.decode(fromServer);
        // decoded packet starts with "OK"
        return (decoded != null && decoded.length >= 2 && decoded[0] == 79 && decoded[1] == 75);
    }

    private List<byte[]> unpack(byte[] a, byte[] b, byte[] c, byte[] d) {

        byte[] kkkk = new byte[32];

        byte[] uuidEXT = new byte[8];
        byte[] uuidINT = new byte[8];
        byte[] auauExt = new byte[8];
        byte[] cucuExt = new byte[8];
        byte[] ivvvvv = new byte[16];
        byte[] dddddddd = new byte[16];
        byte[] uuuuuuuu = new byte[16];
        byte[] aaaaaaaa = new byte[16];

        // The 32-byte value used both as the header check and as the AES key is a[0..15] followed
        // by b[8..23].
        System.arraycopy(a, 0, kkkk, 0, 16);
        System.arraycopy(b, 8, kkkk, 16, 16);


        // The 16-byte fields each join two 8-byte pieces: dddddddd is a[16..23]+c[0..7], ivvvvv is
        // a[24..31]+c[24..31], aaaaaaaa is b[24..31]+d[24..31] and uuuuuuuu is c[8..15]+d[0..7];
        // together with the markers, every byte of the four blocks is used once.
        System.arraycopy(a, 16, dddddddd, 0, 8);
        System.arraycopy(c, 0, dddddddd, 8, 8);

        System.arraycopy(a, 24, ivvvvv, 0, 8);
        System.arraycopy(c, 24, ivvvvv, 8, 8);

        System.arraycopy(b, 24, aaaaaaaa, 0, 8);
        System.arraycopy(d, 24, aaaaaaaa, 8, 8);

        System.arraycopy(b, 0, auauExt, 0, 8);
        System.arraycopy(c, 8, uuuuuuuu, 0, 8);
        System.arraycopy(d, 0, uuuuuuuu, 8, 8);

        System.arraycopy(c, 16, uuidEXT, 0, 8);
        System.arraycopy(d, 16, cucuExt, 0, 8);
        System.arraycopy(d, 8, uuidINT, 0, 8);

        try {
            String key = new String(kkkk, "UTF-8");
            String auauExtString = new String(auauExt);
            String cucuExtString = new String(cucuExt);
            String uuidEXTString = new String(uuidEXT);
            String uuidINTString = new String(uuidINT);

            // The whole 32-byte value must equal the expected header; any difference returns null
            // before an answer is built.
            if (!Arrays.equals(kkkk,getExpectedHeader()))
                return null;

            // Marker positions: b[0..7] must read "UUID_ext", d[8..15] "uuid_EXT", c[16..23]
            // "UUID_int" and d[16..23] "uuid_INT", decoded with the platform charset.
            if (!auauExtString.equals("UUID_ext") || !uuidINTString.equals("uuid_EXT") ||
                    !uuidEXTString.equals("UUID_int") || !cucuExtString.equals("uuid_INT"))
                return null;

            final long currentTime = System.currentTimeMillis();
            // putLong writes the millisecond count big-endian into bytes 0 to 7 and leaves bytes 8
            // to 15 zero.
            byte[] timeStampBytes = ByteBuffer.allocate(16).putLong(currentTime).array();
            // interleaveBytes places its first argument at even and its second at odd indexes:
            // encryptKey is aaaaaaaa[0], ivvvvv[0], aaaaaaaa[1], ivvvvv[1] and so on to 32 bytes,
            // and encryptIv puts the timestamp bytes at the odd indexes.
            byte[] encryptKey = interleaveBytes(aaaaaaaa, ivvvvv);
            byte[] encryptIv = interleaveBytes(dddddddd, timeStampBytes);
            // aesEncrypt takes (iv, key, plaintext): both calls use uuuuuuuu as IV and the
            // verified 32-byte header as an AES-256 key, and encrypt the two interleavings.
            byte[] encryptedA = aesEncrypt(uuuuuuuu, kkkk, encryptKey);
            byte[] encryptedB = aesEncrypt(uuuuuuuu, kkkk, encryptIv);

            byte[] answerPacket = new byte[64];
            // aesEncrypt requests a 48-byte padded length for each 32-byte plaintext, and only the
            // first 32 bytes of each result are copied.
            System.arraycopy(encryptedA, 0, answerPacket, 0, 32);
            System.arraycopy(encryptedB, 0, answerPacket, 32, 32);


            List<byte[]> theList = packResult(timeStampBytes, dddddddd, aaaaaaaa);
            // Vector is growable, so inserting at the front works; the result is [answer packet,
            // interleaved timestamp block, aaaaaaaa].
            theList.add(0, answerPacket);
            return theList;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Same even/odd layout as interleaveBytes, but with the timestamp at even indexes; both
     * sources need at least 16 bytes or indexing throws.
     */
    private List<byte[]> packResult(byte[] timeStamp, byte[] uuid, byte[] key) {

        byte[] sss = new byte[32];

        int timeCounter = 0;
        int uuidCounter = 0;

        for (int i = 0; i < 32; i++) {
            if (i % 2 == 0) {
                sss[i] = timeStamp[timeCounter];
                timeCounter++;
            } else {
                sss[i] = uuid[uuidCounter];
                uuidCounter++;
            }
        }

        Vector<byte[]> theList = new Vector<byte[]>();
        theList.add(sss);
        theList.add(key);

        return theList;
    }

    /**
     * Reads 16 bytes from each array; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    private byte[] interleaveBytes(byte[] a, byte[] b) {
        byte[] tResult = new byte[32];

        int acounter = 0;
        int bcounter = 0;

        for (int i = 0; i < 32; i++) {
            if (i % 2 == 0) {
                tResult[i] = a[acounter];
                acounter++;
            } else {
                tResult[i] = b[bcounter];
                bcounter++;
            }
        }
        return tResult;
    }


    private byte[] aesDecrypt(byte[] encryptedBytes) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // getIvBytes is private, so this IV is the same for every subclass, unlike the key.
        IvParameterSpec ivSpec = new IvParameterSpec(getIvBytes());
        SecretKeySpec newKey = new SecretKeySpec(getKeyBytes(), "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

        cipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec);

        return cipher.doFinal(encryptedBytes);
    }

    private byte[] aesEncrypt(byte[] iv, byte[] k, byte[] original) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        SecretKeySpec newKey = new SecretKeySpec(k, "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

        cipher.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);

        // difference is 16 even for an exact multiple of 16, so a 32-byte input asks for a padded
        // length of 48.
        int difference = 16 - (original.length % 16);

        byte[] paddedArray = ByteUtils.pad(original, original.length + difference, (byte) 0, false);
        return cipher.doFinal(paddedArray);
    }

    private byte[] getIvBytes() throws UnsupportedEncodingException {
        return "<IV_PLACEHOLDER>".getBytes("UTF8");
    }

    protected byte[] getKeyBytes() throws UnsupportedEncodingException {
        return "AES_KEY_PLACEHOLDER_0123456789AB".getBytes("UTF8");
    }

    protected byte[] getExpectedHeader() throws UnsupportedEncodingException {
        return "HEADER_PLACEHOLDER_0123456789ABC".getBytes("UTF8");
    }
}
