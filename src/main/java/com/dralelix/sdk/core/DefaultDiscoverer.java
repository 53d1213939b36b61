/*
 * A channel with the fixed id 0 that hands its listener to ChannelBase.
 */
package com.dralelix.sdk.core;

class DefaultDiscoverer extends ChannelBase {

    DefaultDiscoverer(DeviceListener listener) {
        super(listener);
    }

    @Override
    public Integer getId() {
        return 0;
    }
}
