/*
 * Frames, checks and unpacks DraleLixIO packets. A packet is a 4-byte header (0xFE, flags with
 * high nibble 0x5, big-endian plaintext length), a body passed through a PacketTransformer, and a
 * one-byte wrapping sum. On receipt, skipToSop aligns the ring buffer on a start marker.
 * isPacketComplete then uses packetLength to decide whether a whole frame is buffered.
 * isPacketValid checks the sum, and parsePayload decodes the body into items keyed by id. On
 * sending, buildPacket encodes command triplets, and buildResponse gives the fixed ack that
 * isAckPacket recognises.
 */
package com.dralelix.sdk.core;

import android.util.SparseArray;

import com.dralelix.sdk.util.ByteUtils;
import com.dralelix.sdk.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;


class DraleLixIOProtocolParser {

    /**
     * 8-bit wrapping sum: 0x80 + 0x90 gives 0x10.
     */
    private static byte sumBytes(byte[] bytes) {

        byte ret = 0;
        for (int i = 0; i < bytes.length; i = i + 1) {

            // The cast keeps the low 8 bits, so the sum wraps instead of growing.
            ret = ((byte)(ret + bytes[i]));
        }

        return ret;
    }

    /**
     * The last byte holds the checksum and is excluded from the sum.
     */
    private static byte checksum(byte[] packet) {

        // Callers pass at least 5 bytes, so the copy length is positive.
        byte[] copy = new byte[packet.length - 1];
        System.arraycopy(packet, 0, copy, 0, packet.length - 1);
        return DraleLixIOProtocolParser.sumBytes(copy);
    }

    /**
     * Big-endian 16-bit length from bytes 2 and 3; 0x01 0x2C gives 300. Returns 0 when there are
     * fewer than 4 bytes.
     */
    private int payloadLength(byte[] packet) {

        if (packet != null && packet.length >= 4) {
            // Shifts bind before &, and | comes last, so this is (b3 & 0xff) | ((b2 << 8) &
            // 0xffff). The mask clears the sign bits a negative b2 brings, so 0x80 gives 0x8000
            // rather than a negative number.
            return packet[3] & 255 | packet[2] << 8 & 65535;
        }

        Logger.error("DraleLixIOProtocolParser", "Trying to getPayloadLen() on null or invalid packet");
        return 0;
    }

    /**
     * The upper nibble 0x5 ORed into the flags is the marker that skipToSop and isPacketComplete
     * test.
     */
    private static Vector<Byte> buildHeader(byte flags, short length) {

        Vector<Byte> ret = new Vector<Byte>();
        // -2 is the start byte 0xFE.
        ret.add(Byte.valueOf((byte) -2));
        // 80 is 0x50, so flags 0x06 give 0x56.
        ret.add(Byte.valueOf(((byte)(flags | 80))));
        // High byte first, then low byte: length 6 gives 00 06.
        ret.add(Byte.valueOf(((byte)(length >> 8))));
        ret.add(Byte.valueOf(((byte)(length & 255))));
        return ret;
    }

    /**
     * Discards bytes until the buffer starts with 0xFE followed by a byte with high nibble 0x5. An
     * 0xFE with any other follower is dropped together with that byte.
     */
    static void skipToSop(ByteRingBuffer buffer) {

        if (buffer == null) {
            return;
        }

        // State 0 looks for 0xFE; state 1 checks the byte after it.
        int state = 0;
        while (!buffer.isEmpty()) {
            switch (state) {
                case 0:
                    if (buffer.peekFirst() == -2) {
                        state = 1;
                    } else {
                        buffer.readByte();
                    }
                    break;
                case 1:
                    // Stops with the 0xFE in front when its follower has not arrived yet, or when
                    // the follower carries the 0x5 marker; 240 masks the high nibble.
                    if (buffer.size() < 2 || (buffer.peekAt(1) & 240) == 80) {
                        return;
                    }
                    // Both bytes go. So for FE FE 53, the pair FE FE is dropped and 53 is then
                    // skipped as a non-start byte.
                    buffer.readBytes(2);
                    state = 0;
                    break;
            }
        }

        // Reached only once the buffer is empty without a start having been found.
        return;
    }

    /**
     * The argument is ignored; the ack is fixed. Its low nibble of byte 1 is 2, as isAckPacket
     * requires. The last byte is the checksum: 0xFE + 0x52 + 0 + 0 = 0x150, which truncates to
     * 0x50.
     */
    byte[] buildResponse(byte[] packet) {

        byte seqNr = 0;

        byte[] ack = new byte[5];
        ack[0] = -2;
        ack[1] = 82; // 0x52
        ack[2] = seqNr;
        ack[3] = 0;
        // The fixed checksum of the four bytes above; changing any of them needs a new value here.
        ack[4] = 80;
        return ack;
    }

    /**
     * Each command adds 3 bytes: payloadLen, then the command high and low byte. The header length
     * counts these pre-encoding bytes; 2 commands give 6. The trailing byte is the wrapping sum of
     * header and encoded body. Returns null for no commands or a null encoding.
     */
    Vector<Byte> buildPacket(short[] commands, byte payloadLen, PacketTransformer codec, boolean encrypt) {

        if (commands == null || commands.length <= 0) {
            return null;
        }

        Vector<Byte> v = new Vector<Byte>();
        byte header = 0;
        if (encrypt) {
            // Bit 0x02 is the flag isEncrypted reads.
            header = (byte)(header | 2);
        }
        if (!(codec instanceof IdentityCodec)) {
            // Bit 0x04 is the flag totalPayloadLength reads to pad the expected body length up to
            // the codec block size.
            header = (byte)(header | 4);
        }
        header = (byte)(header | 0);
        header = (byte)(header | 0);
        Vector<Byte> payload = new Vector<Byte>();
        int count = commands.length;
        int i = 0;
        while (i < count) {
            // A short above 0x7FFF turns negative here, but the byte casts keep only the low bits,
            // so 0x8001 still gives 80 01.
            int command = commands[i];
            // Every triplet repeats the same payloadLen byte.
            payload.add(Byte.valueOf(payloadLen));
            payload.add(Byte.valueOf(((byte)(command >> 8))));
            payload.add(Byte.valueOf(((byte)(command & 255))));
            ++i;
        }

        // The codec sees the whole plaintext at once, and its output may be longer, for example
        // when padded.
        byte[] body = codec.encode(ByteUtils.toByteArray(payload));
        if (body != null) {
            // The header records the plaintext length, commands × 3, not the encoded length. A
            // receiver recovers the padded size through totalPayloadLength.
            v.addAll(DraleLixIOProtocolParser.buildHeader(header, ((short)(commands.length * 3))));
            v.addAll(ProtocolParser.toVector(body));
            // Sums the header and body already in v, which are the same bytes checksum() covers on
            // receipt.
            v.add(Byte.valueOf(DraleLixIOProtocolParser.sumBytes(ByteUtils.toByteArray(v))));
            return v;
        }

        return null;
    }

    /**
     * Padding applies when bit 0x04 is set, which buildPacket sets for any codec other than
     * IdentityCodec. Example with block size 16: 20 becomes 32; 32 stays 32.
     */
    int totalPayloadLength(byte[] packet, PacketTransformer codec) {

        if (packet != null && packet.length >= 4) {
            int ret = this.payloadLength(packet);
            boolean isEncrypt = (packet[1] & 4) == 4 ? true : false;
            // With block size 16: 20 % 16 is 4, 16 - 4 is 12, and 12 % 16 is 12, giving 32. For 32
            // the inner part is 16, and the outer % turns it into 0.
            if (isEncrypt) {
                // pad up to a multiple of the codec's block size
                ret = ret + ((codec.getBlockSize() - ret % codec.getBlockSize()) % codec.getBlockSize());
            }
            return ret;
        }

        Logger.error("DraleLixIOProtocolParser", "Trying to getTotalPayloadLen() on null or invalid packet");
        return 0;
    }

    /**
     * 4 header bytes plus 1 checksum byte; a 6-byte payload gives 11.
     */
    int packetLength(byte[] packet, PacketTransformer codec) {

        return this.totalPayloadLength(packet, codec) + 2 + 3;
    }

    boolean isAckPacket(byte[] packet) {

        boolean ret = false;
        // An ack is exactly 5 bytes with low nibble 2 in byte 1; its length field is not checked.
        if (packet != null && packet.length == 5 && (packet[1] & 15) == 2) {
            ret = true;
        }
        return ret;
    }

    /**
     * True once at least one whole packet is buffered, even when bytes of the next one follow. A
     * wrong marker only logs and returns false.
     */
    boolean isPacketComplete(ByteRingBuffer buffer, PacketTransformer codec) {

        boolean ret = false;
        if (buffer == null) {

            Logger.error( "DraleLixIOProtocolParser", "Called isPacketComplete() with a null packet");
            return false;
        } else if (buffer.size() < 5) {

            // Five bytes is the shortest frame: a header plus the checksum.
            Logger.debug("DraleLixIOProtocolParser", "Packet not complete since it is shorter than {} bytes", Byte.valueOf(((byte)5)));
            return false;
        } else if (buffer.peekFirst() != -2) {

            String m =
                    String.format("Not a DraleLixIO packet, SOP = 0x%2x, it should be 0x%2x", Byte.valueOf(buffer.peekFirst()), Byte.valueOf(
                            ((byte)-2)));

            Logger.debug("DraleLixIOProtocolParser", String.valueOf(m));
            return false;
        }

        // The marker is the high nibble of byte 1. Four peeked bytes are enough for the length
        // checks below, since flags and length sit in bytes 1 to 3.
        int marker = buffer.peekAt(1) & 240;
        // Nothing is removed from the buffer here; the method falls through and returns false.
        if (marker != 80) {

            String m =
                    String.format("Not a DraleLixIO packet, SOP = 0x%2x%2x, it should be 0x%2x%2x", Byte.valueOf(buffer.peekFirst()),
                            Integer.valueOf(marker), Byte.valueOf(((byte)-2)), Byte.valueOf(((byte)80)));

            Logger.debug("DraleLixIOProtocolParser", String.valueOf(m));
        } else if (buffer.size() < this.packetLength(buffer.peekBytes(4), codec)) {

            String m =
                    String.format("Packet incomplete, len: " + buffer.size() + ", it should be " +
                            this.packetLength(buffer.peekBytes(4), codec));

            Logger.debug("DraleLixIOProtocolParser", String.valueOf(m));
        } else {

            // Both branches return true and differ only in what they log.
            if (buffer.size() <= this.packetLength(buffer.peekBytes(4), codec)) {

                ret = true;
                return ret;
            } else {

                String m = String.format("Packet complete (we also received " +
                        (buffer.size() - this.packetLength(buffer.peekBytes(4), codec)) + " bytes of the next one)");
                Logger.debug("DraleLixIOProtocolParser", String.valueOf(m));
                ret = true;
                return ret;
            }
        }
        return ret;
    }

    /**
     * Only the checksum is checked; packets shorter than 5 bytes are rejected.
     */
    boolean isPacketValid(byte[] packet) {

        boolean ret = false;
        if (packet != null && packet.length >= 5) {
            // Sums every byte but the last and compares the result with the last.
            byte calculatedChecksum = DraleLixIOProtocolParser.checksum(packet);

            byte arrived = packet[packet.length - 1];
            if (calculatedChecksum != arrived) {

                Logger.error(
                        "DraleLixIOProtocolParser", "Packet invalid, checksum mismatch! Calculated: {} Arrived: {}", Byte.valueOf(calculatedChecksum),
                        Byte.valueOf(arrived));

                return false;
            }

            return true;
        }

        Logger.error("DraleLixIOProtocolParser", "Packet invalid, please consider calling isPacketComplete() before checking validity");
        return false;
    }


    boolean isEncrypted(byte[] packet) {

        boolean ret = false;
        // Reads the 0x02 flag that buildPacket sets when asked to encrypt.
        if (packet != null && packet.length >= 5 && (packet[1] & 2) == 2) {
            ret = true;
        }
        return ret;
    }

    /**
     * Loops up to the plaintext length from the header, so codec padding past it is ignored. An
     * entry is a big-endian 2-byte id, then a length byte; 00 05 03 AA BB CC gives id 5 with item
     * AA BB CC. Repeated ids append to one list. Reading past the data stops the loop with the
     * entries found so far; an item running past the end is zero-filled by copyOfRange.
     */
    SparseArray<List<byte[]>> parsePayload(byte[] packet, PacketTransformer codec) {

        if (packet != null && packet.length >= 5) {
            if (codec == null) {

                Logger.error("DraleLixIOProtocolParser", "Crypter cannot be null! Use NullCrypter() if you don't want encryption");
                return null;
            }

            // Decodes only the body, the bytes after the 4-byte header and before the checksum.
            byte[] decrypt = codec.decode(Arrays.copyOfRange(packet, 4, packet.length - 1));
            if (decrypt == null || decrypt.length == 0) {

                Logger.error("DraleLixIOProtocolParser", "Error while decrypting payload!");
                return null;
            }
            SparseArray<List<byte[]>> result = new SparseArray<List<byte[]>>();
            int i = 0;
            // The header length is the plaintext length, so padding added by the codec is never
            // read as entries.
            int length = payloadLength(packet);
            while (i < length) {
                try {

                    // Java evaluates left to right, so the first i++ reads the high byte and the
                    // second the low one.
                    int payloadId = (decrypt[i++] << 8 & 65280) | (decrypt[i++] & 255);
                    List<byte[]> found = result.get(payloadId);
                    if (found == null) {
                        found = new ArrayList<byte[]>();
                        result.put(payloadId, found);
                    }
                    // a zero length byte is followed by a two byte length
                    int itemLen = decrypt[i++] & 255;
                    // Example: 00 07 00 01 2C gives id 7 with a 300-byte item.
                    if (itemLen == 0) {
                        itemLen = (decrypt[i++] << 8 & 65280) | (decrypt[i++] & 255);
                    }

                    found.add(Arrays.copyOfRange(decrypt, i, itemLen + i));
                    // Moves past the item to the next id.
                    i += itemLen;
                } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException ex) {
                    // An id whose length bytes are cut off stays in the map with an empty list.
                    break;
                }
            }
            // Empty when the header length is 0.
            return result;
        }

        Logger.error("DraleLixIOProtocolParser", "Trying to parse invalid packet, please call isPacketValid() and isPacketComplete() before parsing");
        return null;
    }
}
