/*
 * Singleton Function that casts its input to DataValue, logs it through GinoManager.logValue and
 * returns the same object; other input types throw ClassCastException.
 */
package com.dralelix.sdk.core;

import java.util.function.Function;

public final class DraleLixPacketPostProcessor implements Function<Object, Object> {

    public static final DraleLixPacketPostProcessor INSTANCE = new DraleLixPacketPostProcessor();

    private DraleLixPacketPostProcessor() {
    }

    @Override
    public final Object apply(Object input) {
        DataValue entry = (DataValue) input;
        GinoManager.logValue(entry);
        return entry;
    }
}
