package com.dralelix.sdk.core;

import com.dralelix.sdk.util.Logger;

/**
 * Implements the CAN channel configuration received in a CAN channel option.
 */
class CanConfiguration extends PlaceholderMarker {

    private static final String LOG_TAG = "CanConfiguration";

    /**
     * Number of available message buffers.
     */
    int buffers;

    /**
     * The byte is masked to 0..255, then capped at 31. For example, byte -1 becomes 255, which is
     * logged and limited to 31.
     */
    CanConfiguration(int channelId, byte numberOfBuffers) {
        buffers = numberOfBuffers;
        buffers &= 0xFF;

        if (buffers > 31) {
            Logger.warn(2, LOG_TAG, "Cannot set {} buffers in CanConfiguration, limiting it to {}!",
                    buffers, 31);
            buffers = 31;
        }
    }
}
