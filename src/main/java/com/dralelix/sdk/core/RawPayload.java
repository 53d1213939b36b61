/*
 * Packet subclass adding nothing, passing optional data on to Packet.
 */
package com.dralelix.sdk.core;

class RawPayload extends Packet {
    RawPayload(){
        super();
    }
    RawPayload(byte[] data){
        super(data);
    }
}
