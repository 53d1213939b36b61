/*
 * Builds a fixed 9-byte header packet of type 19. The layout is two magic bytes, the version byte
 * 4, the type byte, four zero bytes, and a final checksum byte. The constructor sets the type
 * before buildHeader runs, because buildHeader copies the type into byte 3. The checksum is the
 * complement of the unsigned sum of every byte after the magic.
 */
package com.dralelix.sdk.core;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

class HeaderMessage extends Packet {

    private static final byte[] MAGIC = { 0x44, 0x51 };  // DQ

    HeaderMessage() {
        this.type = 19;
        this.buildHeader();
    }

    @Override
    byte[] getPayload() {
        return header;
    }

    byte[] header;

    void applyChecksum(byte[] packet) {
        // calculate one's complement checksum, stored in the last byte
        Collection<Byte> csListByte = new Vector();
        for (byte item : packet) csListByte.add(item);
        byte checksum = this.computeChecksum(csListByte);
        byte[] chsumBuffer = {checksum};
        // Overwrites the last byte, so the packet needs room reserved there. Whatever that byte
        // held before is counted in the sum.
        System.arraycopy(chsumBuffer, 0, packet, packet.length - 1, 1);
    }

    private void buildHeader() {
        byte version = 4;
        int POS_PAYLOAD = 2;
        // 2 + 3 + 2 + 2 gives a 9-byte header. Bytes 4 to 7 stay zero.
        byte[] out = new byte[POS_PAYLOAD + 3 + 2 + 2];

        System.arraycopy(MAGIC, 0, out, 0, MAGIC.length);
        byte[] data = new byte[]{ version };
        System.arraycopy(data, 0, out, 2, data.length);

        byte[] dataType = new byte[]{(byte) type};
        System.arraycopy(dataType, 0, out, 3, dataType.length);

        this.applyChecksum(out);
        this.header = out;
    }

    private static byte computeChecksum(Collection<? extends Byte> listByte) {
        Iterator<? extends Byte> iterator = listByte.iterator();
        int i;
        int checksumN = 0;
        // the magic bytes are not part of the checksum
        for (i = 0; i < 2; i++) if (iterator.hasNext()) iterator.next();
        while (iterator.hasNext()) checksumN += toUnsigned(iterator.next());
        // For this header the sum is 4 + 19 = 23 (0x17), and the complement truncated to a byte is
        // 0xE8.
        return (byte) ~checksumN;
    }

    private static int toUnsigned(byte b) {
        return b & 0xff;
    }
}
