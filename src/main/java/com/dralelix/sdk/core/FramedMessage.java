package com.dralelix.sdk.core;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Implements a Framed message sent to the unit.
 */
class FramedMessage extends Packet {
    private static final byte[] MAGIC = {'D', 'Q'};

    private int frameSize = 64;
    byte[] frame;

    /**
     * fileLen bytes are copied from frameBody at offset. fileLen must be at most 64, and frameBody
     * must hold offset plus fileLen bytes.
     */
    FramedMessage(int fileLen, byte[] frameBody, int offset) {
        super();
        this.type = 7;
        frame = buildFrame(frameBody, fileLen, offset);
    }

    /**
     * Computes the frame checksum: the complement of the sum of the bytes after the first two.
     *
     * @param data the data
     * @return the checksum (byte)
     */
    static byte computeChecksum(Collection<? extends Byte> data) {
        // The two magic bytes are skipped. The rest is summed and complemented, keeping the low 8
        // bits.
        Iterator<? extends Byte> it = data.iterator();
        byte sum = 0;
        for (int i = 0; i < 2; i++) {
            if (it.hasNext()) {
                it.next();
            }
        }

        while (it.hasNext()) {
            byte b = it.next();
            sum += (b & 0xFF);
        }

        return (byte)(~sum);
    }

    private byte[] buildFrame(byte[] fileBody, int sizeToSend, int offset) {
        byte[] frameBuilded = createFrame(frameSize, 0x07);
        System.arraycopy(fileBody, offset, frameBuilded, 4, sizeToSend);
        // The checksum slot is still 0 while summing. For example, a 64-byte all-zero body gives
        // 0x40 + 0x07 = 0x47, so the checksum is 0xB8.
        appendChecksum(frameBuilded);
        return frameBuilded;
    }

    @Override
    byte[] getPayload() {
        return frame;
    }

    void appendChecksum(byte[] packet) {
        Vector<Byte> vector = new Vector<>();
        for (byte b : packet) {
            vector.add(b);
        }
        byte[] checksum = new byte[1];
        checksum[0] = computeChecksum(vector);
        System.arraycopy(checksum, 0, packet, packet.length - 1, 1);
    }

    byte[] createFrame(int size, int type) {
        // Layout: 'D','Q', size, type, size body bytes, checksum. With size 64 the frame is 69
        // bytes.
        int totalSize = size + 4 + 1;
        byte[] output = new byte[totalSize];
        System.arraycopy(MAGIC, 0, output, 0, 2);

        // Casting to byte is required to account for 2's complement
        byte[] sizeByte = new byte[1];
        sizeByte[0] = (byte) size;
        System.arraycopy(sizeByte, 0, output, 2, 1);

        // Casting to byte is required to account for 2's complement
        byte[] typeByte = new byte[1];
        typeByte[0] = (byte) type;
        System.arraycopy(typeByte, 0, output, 3, 1);

        return output;
    }
}
