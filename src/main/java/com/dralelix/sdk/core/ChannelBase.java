package com.dralelix.sdk.core;

/**
 * Base for channels. Subclasses supply the id, and the listener given to the constructor stays in
 * the public listener field.
 */
public abstract class ChannelBase{
    public ChannelBase(DeviceListener context){
        this.listener = context;
    }
    public abstract Integer getId();
    public DeviceListener listener;
}
