package com.dralelix.sdk.core;

/**
 * Ids of the discovery channels, the keys of CoreRegistry.channels.
 */
final class ChannelIds {

    /**
     * The Bluetooth LE channel, the same key BleDiscoverer registers under.
     */
    static final Integer BLUETOOTH_LE = 1;

    private ChannelIds() {
    }
}
