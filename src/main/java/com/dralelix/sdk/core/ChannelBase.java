package com.dralelix.sdk.core;

import android.content.Context;

/**
 * Base for channels. Subclasses supply the id, and the listener given to the constructor stays in
 * the public listener field.
 */
public abstract class ChannelBase{
    public ChannelBase(DeviceListener listener){
        this.listener = listener;
    }
    public abstract Integer getId();

    /**
     * Starts looking for units; each one found goes to the listener. A channel that has nothing
     * to look for keeps this default.
     */
    public void start(Context context) {
    }
    public DeviceListener listener;
}
