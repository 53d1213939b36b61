/*
 * Builds and parses the CIAO handshake packet (type 112), which carries link settings as
 * id-length-value parameters: protocol version, a list of parameter bytes, window size,
 * delayed-ack time and maximum segment size. Both constructors first set every setting to its
 * default. The parsing constructor then overwrites the settings that the received payload
 * supplies. getPayload writes the current settings back out, so a message can be built, adjusted
 * through its fields, and then serialised.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

class CiaoMessage extends Packet {

    // DQ CIAO Message parameters
    int protocolVersion;
    /**
     * Holds the bytes of parameter id 1 as unsigned ints, in the order received. Parsed values are
     * appended to the empty list that initDefaults creates.
     */
    ArrayList<Integer> params;
    int windowSize;
    int ackDelayMs;
    int maxSegmentSize;

    // Creates an empty CIAO message
    CiaoMessage() {
        // The outgoing form: only the type is set here, and all settings keep their defaults until
        // a caller changes the fields.
        this.type = 112;
        this.initDefaults();
    }

    // Parses the binary representation of a CIAO message.
    CiaoMessage(byte[] message) {
        super(message);
        // Defaults are set before parsing, so any parameter that the payload leaves out, or that
        // is rejected for a bad length, keeps its default value.
        this.initDefaults();
        byte[] payload = ProtocolParser.extractPayloadWithHeader(message);
        this.parseParams(payload);
    }

    private void initDefaults(){
        this.protocolVersion = 1;
        this.params = new ArrayList<>();
        this.windowSize = 1;
        this.ackDelayMs = 0;
        this.maxSegmentSize = 255;
    }

    // If we receive a payload with specified parameters we update the message
    private void parseParams(byte[] data){
        int index = 0, dataLength;
        byte paramId, highByte;
        
        // Each parameter is an id byte, a length byte and then that many value bytes. A new
        // parameter is read only while at least three bytes remain from index.
        while(index + 2 < data.length) {
            paramId = data[index++];
            dataLength = data[index++] & 0xFF;

            // When a declared length runs past the end of the data, the value is ignored with a
            // warning. The index jump at the bottom of the loop then moves past the end, so the
            // loop stops.
            if (dataLength > (data.length - index)){
                Logger.warn(2, "CiaoMessage", "Excessive length {} for parameter {} in CIAO message", 
                        dataLength, (int) paramId);
            } else {
                switch (paramId){
                    case 0: if (dataLength != 1)
                                Logger.warn(2, "CiaoMessage", 
                                        "Invalid length {} for PROTOCOL_VERSION in CIAO message", 
                                        dataLength);
                            else 
                                this.protocolVersion = data[index] & 0xFF;
                            break;
                    // Appends every value byte, so a zero length adds nothing and a repeated id 1
                    // adds more entries.
                    case 1: for(int pos = index; pos < (index + dataLength); pos++)
                                this.params.add(data[pos] & 0xFF);
                            break;
                    case 2: if(dataLength != 1) 
                                Logger.warn(2, "CiaoMessage", 
                                    "Invalid length {} for WIN_SIZE in CIAO message", 
                                    dataLength);
                            else 
                                this.windowSize = data[index] & 0xFF;
                            break;
                    case 3: if(dataLength != 2) 
                                Logger.warn(2, "CiaoMessage", 
                                        "Invalid length {} for ACK_DELAYED_TIME_MS in CIAO message", 
                                        dataLength);
                            else {
                                highByte = data[index];
                                this.ackDelayMs = highByte << 8;
                                // Big-endian 16-bit read. For bytes 0x01 0xF4, 0x01 << 8 is 256,
                                // and ORing in 244 gives 500. For a high byte of 0x80 the signed
                                // shift gives 0xFFFF8000, and the 0xFFFF mask makes it 32768.
                                this.ackDelayMs = (this.ackDelayMs | (data[index + 1] & 0xFF)) & 0xFFFF;
                            }
                            break;
                    case 4: if(dataLength != 2) 
                                Logger.warn(2, "CiaoMessage", 
                                        "Invalid length {} for MSS in CIAO message", 
                                        dataLength);
                            else {
                                highByte = data[index];
                                this.maxSegmentSize = highByte << 8;
                                this.maxSegmentSize = (this.maxSegmentSize | (data[index + 1] & 0xFF)) & 0xFFFF;
                            }
                            break;
                    default:
                        Logger.warn(2, "CiaoMessage", "nhandled parameter id {} in CIAO message",
                        (int) paramId);
                }
            }

            // move on to the next parameter
            index += dataLength;
        }
    }
    
    /**
     * Serialises the settings as a fixed 14-byte block of four id-length-value entries. Two-byte
     * values are written high byte first. The parameter list follows when it has entries.
     */
    @Override
    byte[] getPayload(){
        // Create header and parameters
        byte[] paramsArray =  {
                // PROTOCOL_VERSION
                0x00, 0x01, (byte) this.protocolVersion,

                // ACK_DELAYED_TIME
                0x03, 0x02,
                (byte) (this.ackDelayMs >> 8), (byte) (this.ackDelayMs & 0xFF),

                // WIN_SIZE
                0x01, 0x01, (byte) this.windowSize,

                // MAX_SEGMENT_SIZE
                0x04, 0x02,
                (byte) (this.maxSegmentSize >> 8), (byte) (this.maxSegmentSize & 0xFF)
        };

        ByteArrayOutputStream dqPayload = new ByteArrayOutputStream();
        try { dqPayload.write(paramsArray);
            // The list block is written as id 1, a one-byte count, and then the low byte of each
            // value.
            if(this.params.size() > 0){
                dqPayload.write(new byte[]{ 0x01, (byte) this.params.size() });
                for(int param: this.params)
                    dqPayload.write((byte) param);
            }
        } catch (IOException err) {
            Logger.error(2, "CiaoMessage", err.getMessage());
            return null;
        }

        // The fixed block always adds 14 bytes, so null comes back only when a write throws.
        return (dqPayload.size() > 0 ? dqPayload.toByteArray() : null);

    }
}
