/*
 * Cuts a byte stream into protocol frames and builds outgoing frames. In APPLICATION mode,
 * onReceive appends incoming bytes to a ring buffer under syncLock, repeatedly takes complete
 * frames with extractFrame, and hands each one to a single-thread executor that checks it in
 * dispatchParsed. In any other mode, each raw chunk goes straight to dispatchListener. Both
 * dispatchers post their callbacks to a dedicated HandlerThread, so the listener runs off the
 * caller's thread in posting order. Static helpers frame payloads behind the 0x44 0x51 magic with
 * a trailing checksum, and buildReply answers commands 2, 3 and 39.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

import com.dralelix.sdk.util.ByteUtils;
import com.dralelix.sdk.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class ProtocolParser {

    private static final byte[] magicBytes = {0x44, 0x51};
    /**
     * Guards frameBuffer so that concurrent onReceive calls cannot interleave writes and
     * extractions.
     */
    private final Object syncLock;
    private ByteRingBuffer frameBuffer;
    private ParserListener listener;
    private HandlerThread listenerThread;
    private Handler listenerHandler;
    private ExecutorService executor;
    private HandlerThread parserThread;

    ProtocolParser(ParserListener listener) {
        this.syncLock = new Object();
        this.listener = listener;
        this.listenerThread = new HandlerThread("com.dralelix.sdk.core.DQV2ProtocolParser.mListenerHandlerThread");
        this.listenerThread.start();
        this.listenerHandler = new Handler(this.listenerThread.getLooper());
        this.parserThread = new HandlerThread("com.dralelix.sdk.core.DQV2ProtocolParser.mParserHandlerThread");
        this.parserThread.start();
        new Handler(this.parserThread.getLooper());
        // A single worker keeps extracted frames dispatched in the order they were cut from the
        // stream.
        this.executor = Executors.newFixedThreadPool(1);
        this.frameBuffer = new ByteRingBuffer();
    }

    /**
     * The task is dropped once shutdown has cleared the handler, or when there is no listener.
     */
    private void postToListener(Runnable task) {
        Handler handler = this.listenerHandler;
        if (handler != null && this.listener != null) {
            handler.post(task);
        }
    }

    /**
     * The array holds the 2 magic bytes, the length byte, the command byte, the body and a
     * checksum slot. For example, bodyLength 4 gives 9 bytes, with the body at 4..7 and the
     * checksum at 8. Both length and command are truncated to one byte.
     */
    private static byte[] buildHeader(int command, int bodyLength) {
        byte[] packet = new byte[(bodyLength + 4) + 1];
        byte[] magic = magicBytes;
        System.arraycopy(magic, 0, packet, 0, magic.length);
        byte lengthByte = (byte) (bodyLength);
        System.arraycopy(new byte[]{lengthByte}, 0, packet, 2, 1);
        byte commandByte = (byte) (command);
        System.arraycopy(new byte[]{commandByte}, 0, packet, 3, 1);
        return packet;
    }

    /**
     * The checksum is computed over the whole array, including the still-zero last slot, which
     * adds nothing, and is then written into that last byte.
     */
    private static void appendChecksum(byte[] packetData) {
        Vector working = new Vector();
        for (byte b : packetData) {
            working.add(Byte.valueOf(b));
        }
        byte checksum = complementChecksum(working);
        byte[] temp = new byte[1];
        temp[0] = checksum;
        System.arraycopy(temp, 0, packetData, packetData.length - 1, 1);
    }

    // Adds the two 4-byte big-endian values, writes the sum (bytes 2 and 3 swapped) and masks it with partB.
    static void computeKeyBlock(short[] partA, short[] partB, short[] partC, byte[] packetData) {
        byte idx;
        long part1 = 0L;
        long factor1 = 1L;
        long part2 = 0L;
        long factor2 = 1L;
        for (idx = 3; idx >= 0; idx--) {
            part2 += factor2 * (partC[idx] & 0xff);
            factor2 *= 256L;
        }
        for (idx = 3; idx >= 0; idx--) {
            part1 += partA[idx] * factor1;
            factor1 *= 256L;
        }
        // The (byte) casts drop any carry beyond 32 bits. Example: partA {0,0,0,1} and partC
        // {0,0,0,0xFF} sum to 256, which is written as {0,0,0,1} because of the swapped positions,
        // and is then XORed with partB.
        long total = part1 + part2;
        long sum = total / 16777216L;
        idx = 0;
        packetData[idx] = (byte) sum;
        long remainder = total % 16777216L;
        sum = remainder / 65536L;
        packetData[++idx] = (byte) sum;
        remainder %= 65536L;
        sum = remainder / 256L;
        packetData[idx + 2] = (byte) sum;
        remainder %= 256L;
        packetData[++idx] = (byte) remainder;
        for (idx = 0; idx < 4; idx++) {
            packetData[idx] = (byte) (packetData[idx] ^ (partB[idx] & 0xff));
        }
    }

    /**
     * Needs a secret of at least 4 bytes, and reads bytes 0..3.
     */
    private static short[] keyPartA(byte[] rawBytes) {
        // placeholder mask
        short[] mask = new short[]{0x00, 0x00, 0x00, 0x00};
        byte offset = 0;
        return xorWithKey(rawBytes, offset, mask);
    }

    /**
     * Reads secret bytes 16..19, so the secret must be at least 20 bytes long.
     */
    private static short[] keyPartB(byte[] rawBytes) {
        // placeholder mask
        short[] mask = new short[]{0x00, 0x00, 0x00, 0x00};
        byte offset = 16;
        return xorWithKey(rawBytes, offset, mask);
    }

    /**
     * FrameFlags.sizeOf(byte 2) locates the length. When hasHighFlag holds for that first byte, it
     * becomes the high byte and the byte found by sizeIfPresent is the low byte; for example, 0x01
     * and 0x20 give 0x0120. Otherwise the single byte is the length.
     */
    static int parseLength(byte[] bytes) {
        byte size = bytes[2];
        int position = FrameFlags.sizeOf(size);
        int firstByte = bytes[position] & 0xff;
        int encLength = 65535 & (FrameFlags.hasHighFlag(firstByte) ? (bytes[FrameFlags.sizeIfPresent(size, firstByte)] & 0xff) + (firstByte << 8) : firstByte);
        return encLength & 65535;
    }

    /**
     * Reads bytes[pos .. pos + length - 1], and every result entry is in 0..255.
     */
    static short[] xorWithKey(byte[] bytes, int pos, short[] dataToXor) {
        short[] ret = new short[dataToXor.length];
        for (int i = 0; i < dataToXor.length; i++) {
            int part1 = dataToXor[i];
            byte part2 = (byte) (bytes[i + pos] ^ ((byte) (part1 & 0xff)));
            ret[i] = (short) (part2 & 0xff);
        }
        return ret;
    }

    /**
     * Drops bytes 0..2 and the trailing checksum. For example, a 7-byte frame yields bytes 3..5,
     * and input shorter than 6 bytes yields null.
     */
    static byte[] extractPayload(byte[] bytes) {
        byte[] payload = null;
        if (bytes != null) {
            if (bytes.length >= 6) {
                try {
                    int startOffset = 3;
                    payload = Arrays.copyOfRange(bytes, startOffset, bytes.length - 1);
                } catch (Exception e) {
                    Logger.error(2, "DQV2ProtocolParser", e.getMessage());
                }
            }
        }
        return payload;
    }

    /**
     * Input must be longer than 6 bytes, and a data start below 5 gives null.
     */
    static byte[] extractPayloadWithHeader(byte[] bytes) {
        byte[] content = null;
        if (bytes != null && bytes.length > 6) {
            byte flags = bytes[2];
            int pos = FrameFlags.sizeOf(flags);
            byte rawSize = bytes[pos];
            int dataStart = FrameFlags.adjustedSize(flags, rawSize);
            if (dataStart >= 5) {
                int endIndex = bytes.length - 1;
                try {
                    content = Arrays.copyOfRange(bytes, dataStart, endIndex);
                } catch (Exception e) {
                    Logger.error(2, "DQV2ProtocolParser", e.getMessage());
                }
            }
        }
        return content;
    }

    /**
     * Returns -1 unless flag 0x80 or 0x40 is set in byte 2.
     */
    static int getChannel(byte[] bytes) {
        int channelValue = -1;
        if (!hasFlag80(bytes) && !hasFlag40(bytes)) {
            return channelValue;
        }
        channelValue = bytes[3] & 0xff;
        return channelValue;
    }

    static Byte getLengthByte(Vector<Byte> vectBytes) {
        int lengthIndex = 2;
        return vectBytes.get(lengthIndex);
    }

    /**
     * The low nibble of byte 2, so always 0..15.
     */
    static int getSequence(byte[] bytes) {
        byte sequenceByte = bytes[2];
        return sequenceByte & 0xf & 0xff;
    }

    static boolean hasFlag40(byte[] bytes) {
        byte flag = bytes[2];
        return (flag & 64) == 64;
    }

    static boolean hasFlag80(byte[] bytes) {
        byte flag = bytes[2];
        return (flag & 128) == 128;
    }

    /**
     * Sums every byte before the last, including the magic, which differs from complementChecksum.
     * dispatchParsed uses this check.
     */
    static boolean hasValidChecksum(byte[] bytes) {
        byte[] payload = Arrays.copyOf(bytes, bytes.length - 1);
        int computed = checksum(payload);
        int received = bytes[bytes.length - 1] & 0xff;
        return computed == received;
    }

    /**
     * Uses the one's-complement rule that skips the magic, and dispatchListener relies on it.
     */
    static boolean hasValidChecksumVector(byte[] bytes) {
        Vector<Byte> byteVector = new Vector<>();
        for (byte b : bytes) {
            byteVector.add(b);
        }
        Vector<Byte> dataWithoutChecksum = new Vector<>(byteVector);
        byte checksumFromMessage = (byte) ((byteVector.get(byteVector.size() - 1) & 0xff));
        int checksumIndex = dataWithoutChecksum.size() - 1;
        dataWithoutChecksum.remove(checksumIndex);
        byte expectedChecksum = complementChecksum(dataWithoutChecksum);
        return expectedChecksum == checksumFromMessage;
    }

    /**
     * A 0x80 first byte marks a notification, which has no magic, and extractFrame cuts it by the
     * listener's fixed length.
     */
    static boolean isNotification(byte[] bytes) {
        byte typeByte = bytes[0];
        return (typeByte & 0xff) == 128;
    }

    // Sums everything after the two magic bytes and returns the one's complement.
    static byte complementChecksum(Vector<Byte> payload) {
        Iterator<Byte> iterator = payload.iterator();
        byte sum = 0;
        int idx = 0;
        while (idx < 2) {
            if (iterator.hasNext()) {
                iterator.next();
            }
            idx++;
        }
        while (iterator.hasNext()) {
            int value = iterator.next();
            sum += value;
        }
        return (byte) (~sum);
    }

    /**
     * Example: 44 51 00 01 02 AA BB sums to 0x1FD, and the masked result is 0xFD.
     */
    static int checksum(byte[] packetData) {
        int sum = 0;
        int idx = 0;
        while (idx < packetData.length) {
            int value = packetData[idx] & 0xff;
            sum += value;
            idx++;
        }
        return sum & 0xff;
    }

    /**
     * Payloads over 255 bytes get a 6-byte header with type byte 32, the channel and a two-byte
     * length. For example, 300 bytes give length bytes 0x01 0x2C and a 307-byte frame. Shorter
     * payloads get a 5-byte header with byte 2 set to 0. A null payload or one over 65535 bytes
     * returns null.
     */
    static byte[] frameMessage(byte[] payload, int channel) {
        int length = payload == null ? 0 : payload.length;
        byte[] formatted = null;
        if (payload != null && length <= 0xffff) {
            byte versionFlags = (byte) ((length & 65280) >> 8);
            byte b1 = (byte) ((length & 65535) & 0xff);
            if (length > 255) {
                byte messageType = 32;
                byte[] packet = new byte[]{0x44, 0x51, messageType, (byte) (channel & 0xff), versionFlags, (byte) (b1 & 0xff)};
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    stream.write(packet);
                    stream.write(payload);
                    byte[] packetSoFar = stream.toByteArray();
                    int packetChecksum = checksum(packetSoFar);
                    stream.write(packetChecksum);
                    formatted = stream.toByteArray();
                } catch (IOException exc) {
                    Logger.error(2, "DQV2ProtocolParser", exc.getMessage());
                }
            } else {
                byte sequenceInit = 0;
                byte lengthByte = (byte) (payload.length & 0xff);
                byte[] packet = new byte[]{0x44, 0x51, sequenceInit, (byte) (channel & 255), lengthByte};
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    stream.write(packet);
                    stream.write(payload);
                    byte[] packetSoFar = stream.toByteArray();
                    int packetChecksum = checksum(packetSoFar);
                    stream.write(packetChecksum);
                    formatted = stream.toByteArray();
                } catch (IOException exc) {
                    Logger.error(2, "DQV2ProtocolParser", exc.getMessage());
                }
            }
        }
        return formatted;
    }

    /**
     * Command 2 returns an empty-body frame. Command 3 answers a challenge. Command 39 echoes
     * request[0] as the command. Any other command returns the request unchanged.
     */
    static byte[] buildReply(byte[] request, int command) {
        int length = request == null ? 0 : request.length;
        if (request != null && length <= 0xffff) {
            if (command == 2) {
                request = buildHeader(command, 0);
                appendChecksum(request);
            } else if (command == 3) {
                byte[] keyBlock = new byte[4];
                Vector vector = toVector(request);
                if (vector.size() < 3) {
                    return null;
                }
                Byte challengeLength = getLengthByte(vector);
                // byteValue is signed, so length bytes of 128 or more are negative and are
                // rejected here. Challenge bytes start at index 4.
                if (challengeLength.byteValue() < 4 || challengeLength.byteValue() + 4 > vector.size()) {
                    return null;
                }
                byte[] challenge = new byte[challengeLength.byteValue()];
                for (int i = 0; i < challengeLength.byteValue(); i++) {
                    challenge[i] = (Byte) vector.get(i + 4);
                }
                byte[] secret = SecretDecoder.decode(CoreRegistry.MAIN_INSTANCE.getAuthKey());
                // computeKeyBlock reads only indices 0..3 of each part, so only the first four
                // challenge bytes affect the 4-byte body.
                computeKeyBlock(keyPartA(secret), keyPartB(secret), ByteUtils.toShorts(challenge), keyBlock);
                request = buildHeader(command, 4);
                System.arraycopy(keyBlock, 0, request, 4, 4);
                appendChecksum(request);
            } else if (command == 39) {
                request = buildHeader(request[0], 0);
                appendChecksum(request);
            }
            return request;
        }
        return null;
    }

    // Drops leading garbage, then takes one complete frame off the buffer if available.
    private byte[] extractFrame(ByteRingBuffer buffer) {
        int idx = 0;
        while (true) {
            if (idx >= buffer.size()) {
                break;
            }

            byte rawByte = buffer.peekAt(idx);
            int currentByte = rawByte & 0xff;
            int nextIdx = idx + 1;

            // Scanning stops at a 0x80 notification start, or at a trailing 0x44 whose 0x51 may
            // still be arriving, so that byte is kept.
            if ((currentByte == 0x44 && nextIdx == buffer.size()) || ((rawByte & 0xff) == 0x80)) {
                break;
            }

            if ((buffer.peekAt(idx) & 0xff) == 0x44 && idx + 1 < buffer.size() && (buffer.peekAt(idx + 1) & 0xff) == 0x51) {
                break;
            }

            idx++;
        }

        if (idx > 0) {
            buffer.readBytes(idx);
        }

        if (buffer.size() <= 0) {
            return null;
        }

        int startMarker = buffer.peekAt(0) & 0xff;
        if (startMarker == 0x44 && buffer.size() > 1 && (buffer.peekAt(1) & 0xff) == 0x51) {
            if (buffer.size() <= 5) {
                return null;
            }

            int flags = buffer.peekAt(2) & 0xff;
            int payloadOffset = FrameFlags.hasPrefixFlag(flags) ? 6 : 5;

            if (payloadOffset >= buffer.size()) {
                return null;
            }

            int baseSize = FrameFlags.sizeOf(flags);
            int sizeByte = buffer.peekAt(baseSize) & 0xff;
            int extraOffset = FrameFlags.hasHighFlag(sizeByte) ? 1 : 0;
            int typeOffset = FrameFlags.hasTypeFlag(flags) ? 1 : 0;
            // The header is 5 or 6 bytes long, plus one byte for each of the high and type flags.
            payloadOffset += extraOffset + typeOffset;

            if (payloadOffset >= buffer.size()) {
                return null;
            }

            int dataStart = FrameFlags.baseSize(flags, sizeByte);
            int lengthValue = buffer.peekAt(dataStart) & 0xff;

            if (FrameFlags.hasTypeFlag(flags)) {
                int secondSize = buffer.peekAt(FrameFlags.extendedSize(flags, sizeByte)) & 0xff;
                lengthValue = (lengthValue << 8) + secondSize;
            }

            // The 1 is the checksum. For example, a 5-byte header and length 3 give a 9-byte
            // frame. Any shorter buffer returns null and leaves the partial frame in the buffer
            // for the next onReceive.
            int totalFrameLength = payloadOffset + lengthValue + 1;

            if (totalFrameLength > buffer.size()) {
                return null;
            }

            return buffer.readBytes(totalFrameLength);
        } else if ((buffer.peekAt(0) & 0xff) == 0x80) {
            int notificationLength = listener.getNotificationLength();
            if (notificationLength > buffer.size()) {
                return null;
            } else {
                try {
                    return buffer.readBytes(notificationLength);
                } catch (IllegalStateException exc) {
                    // A failed read discards everything buffered, so the parser resynchronises on
                    // later bytes.
                    buffer.reset();
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Treats the whole chunk as one frame. A notification goes to onData with channel -1 and
     * sequence 0, and a bad checksum gives onError(-1, 0). Otherwise onStatus is posted first when
     * flag 0x80 is set, then onResponse. The callbacks' boolean results are ignored.
     */
    void dispatchListener(byte[] packet) {
        if (packet != null) {
            int channelIndex = -1;
            byte sequence = 0;
            boolean hasStatusFlag = false;

            if (isNotification(packet)) {
                byte flag = 0;
                postToListener(() -> listener.onData(packet, -1, flag));
                return;
            }

            hasStatusFlag = hasFlag80(packet);

            if (!hasValidChecksumVector(packet)) {
                byte errorCode = 0;
                postToListener(() -> listener.onError(-1, errorCode));
            } else {
                if (hasStatusFlag) {
                    channelIndex = getChannel(packet);
                    sequence = (byte) (getSequence(packet) & 0xff);
                    // The lambdas need effectively final copies of the values.
                    byte sequenceLocal = sequence;
                    int channelLocal = channelIndex;

                    postToListener(() -> listener.onStatus(channelLocal, sequenceLocal));
                }

                byte responseSequence = sequence;
                int responseChannel = channelIndex;

                postToListener(() -> listener.onResponse(packet, responseChannel, responseSequence));
            }
        }
    }


    /**
     * The mode is read on every call. The loop drains every complete frame before releasing the
     * lock.
     */
    void onReceive(byte[] data) {
        if (CoreRegistry.MAIN_INSTANCE.getMode() == Mode.APPLICATION) {
            synchronized (syncLock) {
                frameBuffer.write(data);
                while (true) {
                    byte[] extracted = extractFrame(frameBuffer);
                    if (extracted != null) {
                        executor.submit(() -> dispatchParsed(extracted));
                        continue;
                    }
                    break;
                }
            }
        } else {
            dispatchListener(data);
        }
    }

    /**
     * Clearing listenerHandler makes postToListener drop callbacks from dispatches the executor
     * still finishes. HandlerThread.quit discards callbacks not yet run.
     */
    void shutdown() {
        listenerThread.quit();
        listenerHandler = null;
        parserThread.quit();
        executor.shutdown();
    }

    /**
     * Works like dispatchListener but applies the additive checksum and reports valid frames
     * through onData.
     */
    void dispatchParsed(byte[] message) {
        if (message != null) {
            int channelNum = -1;
            byte sequence = 0;

            if (isNotification(message)) {
                byte flag = 0;
                postToListener(() -> listener.onData(message, -1, flag));
                return;
            }

            boolean hasSequence = hasFlag80(message);

            if (!hasValidChecksum(message)) {
                byte errorCode = 0;
                postToListener(() -> listener.onError(-1, errorCode));
            } else {
                if (hasSequence) {
                    channelNum = getChannel(message);
                    sequence = (byte) (getSequence(message) & 0xff);
                    byte finalSeq = sequence;
                    int finalChannel = channelNum;

                    postToListener(() -> listener.onStatus(finalChannel, finalSeq));
                }

                byte seqVal = sequence;
                int chanVal = channelNum;

                postToListener(() -> listener.onData(message, chanVal, seqVal));
            }
        }
    }

    /**
     * Produces a raw Vector of Byte so that buildReply can index it.
     */
    static Vector toVector(byte[] byteArray) {
        Vector vector = new Vector<>();
        for (byte b : byteArray) {
            vector.add(b);
        }
        return vector;
    }

}
