/*
 * Packet of type 3 whose payload is the chosen protocol id as one byte, returned unchanged.
 */
package com.dralelix.sdk.core;

class ControlMessage extends Packet {
    public ControlMessage(byte protocolId){
        this(new byte[]{protocolId});
    }

    ControlMessage(byte[] payload){
        super();
        this.data = payload;
        this.type = 3;
    }

    @Override
    byte[] getPayload(){
        return data;
    }
}
