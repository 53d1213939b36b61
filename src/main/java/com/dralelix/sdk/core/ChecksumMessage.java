/*
 * Builds a fixed frame of type 9 once at construction and returns it as the payload; the last byte
 * is the bitwise complement of the sum of the bytes after the two magic bytes.
 */
package com.dralelix.sdk.core;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

// Fixed 9-byte frame: magic, length, type, four zero bytes and a trailing checksum
class ChecksumMessage extends Packet
{
    byte[] bytes;

    private static final byte[] MAGIC = new byte[] {'D', 'Q'};

    ChecksumMessage()
    {
        // type must be set before buildFrame, which copies it into frame offset 3.
        this.type = 9;
        buildFrame();
    }

    private static byte computeChecksum(Collection<? extends Byte> vector)
    {
        Iterator<? extends Byte> iterator = vector.iterator();
        byte checksum = 0;
        // Skips the two magic bytes. The final slot is still zero when summed, so it adds nothing.
        // Example: 4 + 9 = 13, whose complement is 0xF2.
        for (int counter = 0; counter < 2; ++counter) {
            if (iterator.hasNext()) {
                iterator.next();
            }
        }
        while (iterator.hasNext()) {
            byte b = iterator.next();
            checksum += b & 0xFF;
        }
        return (byte) (~checksum);
    }

    private void buildFrame()
    {
        byte[] frame = new byte[9];
        System.arraycopy(MAGIC, 0, frame, 0, 2);
        byte[] payloadLength = new byte[]{4};
        System.arraycopy(payloadLength, 0, frame, 2, 1);
        byte[] type = new byte[]{(byte) this.type};
        System.arraycopy(type, 0, frame, 3, 1);
        appendChecksum(frame);
        bytes = frame;
    }

    @Override
    byte[] getPayload()
    {
        return bytes;
    }

    void appendChecksum(byte[] frame)
    {
        Vector<Byte> vector = new Vector<>();
        for (byte b : frame) {
            vector.add(b);
        }
        byte[] checksum = new byte[1];
        checksum[0] = computeChecksum(vector);
        System.arraycopy(checksum, 0, frame, frame.length - 1, 1);
    }
}
