package com.dralelix.sdk.core;

import shared.support.common.util.FunctionalUtils;

public final class DraleLixPacketPostProcessor implements FunctionalUtils.Function {

    public static final DraleLixPacketPostProcessor INSTANCE = new DraleLixPacketPostProcessor();

    private DraleLixPacketPostProcessor() {
    }

    @Override
    public final Object apply(Object input) {
        PropertyEntry entry = (PropertyEntry) input;
        EmbeddedManager.access$900(entry);
        return entry;
    }
}
