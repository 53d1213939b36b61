/*
 * Base type for protocol messages: it holds the raw bytes and a type code, and its two static
 * factories pick a subclass for received bytes. Both first route notifications to FastDataMessage,
 * then switch on the code from ProtocolParser.parseLength; parse knows the larger command set and
 * rejects buffers under 6 bytes, while parseLegacy maps a smaller set. Unknown codes give null, so
 * callers must handle null.
 */
package com.dralelix.sdk.core;

class Packet {
    byte[] data;
    /**
     * 113 is the code until a subclass or the byte constructor sets another; parse maps 113 to
     * ResetMessage.
     */
    short type = 113;
    
    Packet() {
        super();
    }
    
    Packet( byte[] data ) {
        this();
        this.data = data;
        // The parsed code is narrowed to short here, whereas the factories mask it with 0xFFFF.
        type = (short) ProtocolParser.parseLength( data );
    }

    static Packet parseLegacy( byte[] rxBuffer ) {
        if ( ProtocolParser.isNotification( rxBuffer ) ) {
            return new FastDataMessage( rxBuffer );
        }
        // Masking reads the code as unsigned 16-bit; for example -1 becomes 65535, falls to
        // default and returns null.
        int cmd = ProtocolParser.parseLength( rxBuffer ) & 0xFFFF;
        switch ( cmd ) {
            case 0:
                return new ByteArrayMessage( rxBuffer );
            case 2:
                return new DQPacket( rxBuffer );
            case 12:
            case 4:
            case 1:
                return new ValuePacket( rxBuffer );
            case 20:
                return new ValuePacket( rxBuffer );
            default:
                return null;
        }
    }

    static Packet parse( byte[] rxBuffer ) {
        if ( ProtocolParser.isNotification( rxBuffer ) ) {
            return new FastDataMessage( rxBuffer );
        }
        // Unlike parseLegacy, short buffers stop here, after the notification check.
        if ( rxBuffer.length < 6 ) {
            return null;
        }
        int commandType = ProtocolParser.parseLength( rxBuffer ) & 0xFFFF;
        switch ( commandType ) {
            case 0:
                return new ByteArrayMessage( rxBuffer );
            case 1:
                return new InitMessage( rxBuffer );
            case 2:
                return new AuthCapaRepMessage( rxBuffer );
            case 3:
                return new ControlMessage( rxBuffer );
            case 4:
                return new RawPayload( rxBuffer );
            case 5:
                return new DirectPayloadMessage( rxBuffer );
            case 6:
                return new StatusMessage( rxBuffer );
            case 7:
                return new GenericMessage( rxBuffer );
            case 16:
                return new ReplyMessage( rxBuffer );
            case 17:
                return new ChannelMapMessage( rxBuffer );
            case 18:
            case 19:
            case 20:
                return new EmptyMessage( rxBuffer );
            case 32:
            case 33:
            case 34:
            case 35:
            case 38:
                return new PropertyRequestMessage( rxBuffer );
            case 36:
            case 37:
                return new GenericMessage( rxBuffer );
            case 39:
                return new GenericMessage( rxBuffer );
            case 48:
                return new ValuePacket( rxBuffer );
            case 49:
                return new GenericMessage( rxBuffer );
            case 112:
                return new CiaoMessage( rxBuffer );
            case 113:
                return new ResetMessage( rxBuffer );
            case 127:
                return new RawMessage( rxBuffer );
            default:
                return null;
        }
    }

    /**
     * Subclasses such as ValuePacket override this; the base returns an empty array.
     */
    byte[] getPayload() {
        return new byte[]{};
    }
}
