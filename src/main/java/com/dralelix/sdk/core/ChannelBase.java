package com.dralelix.sdk.core;

/**
 * Base for channels. Subclasses supply the id, and the listener given to the constructor stays in
 * the public context field.
 */
public abstract class ChannelBase{
    public ChannelBase(HardwareListener context){
        this.context = context;
    }
    public abstract Integer getId();
    public HardwareListener context;
}
