/*
 * Parses the option bytes of a CAN channel: each option is a length byte, a type byte and, for
 * type 0, one value byte that becomes the buffer count of a new CanConfiguration.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.Logger;

/**
 * Implements the channel options specific to channels of type DQ_CH_CAN.
 */
class CanChannel extends DQV2Channel {

    private static final String LOG_TAG = "CanChannel";

    CanChannel(int channelId, int channelType) {
        super(channelId, channelType);
        // Overrides whatever type the caller passed, so a CanChannel always reports type 0.
        this.channelType = 0; // CAN channel type
    }

    CanChannel(int channelId, int channelType, byte[] options) {
        super(channelId, channelType, options);
        this.channelType = 0; // CAN channel type
    }

    @Override
    boolean parse(byte[] options) {
        if (options == null || options.length <= 0) {
            return false;
        }

        // Example: options {2, 0, 5} read length 2, type 0 and value 5, build a CanConfiguration
        // with 5 buffers, leave i at 3 and return true.
        int i = 0;
        while (i < options.length) {
            // extract option-len
            int optionLen = options[i++] & 0xFF;

            // check option-len
            if (optionLen + 1 > options.length || i >= options.length) {
                Logger.error(2, LOG_TAG, "Invalid option len parameter");
                return false;
            }

            // extract type
            byte type = options[i++];

            // Only type 0 consumes a value byte; other types consume nothing more and the loop
            // goes on with the next byte.
            switch (type) {
                case 0: {
                    if (i + 1 <= options.length) {
                        new CanConfiguration(this.channelId, options[i++]);
                    } else {
                        Logger.warn(2, LOG_TAG, "Option {} for CH_CAN channel has an invalid value!", (int) type);
                    }
                } break;

                default: {
                    Logger.warn(2, LOG_TAG, "Unsupported option {} for CH_CAN channel!", (int) type);
                }
            }
        }

        return true;
    }
}
