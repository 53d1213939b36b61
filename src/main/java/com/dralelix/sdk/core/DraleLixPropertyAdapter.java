package com.dralelix.sdk.core;

import com.dralelix.sdk.core.dispatch.ResponseDispatcher;
import com.dralelix.sdk.core.dispatch.WeakHolder;

public class DraleLixPropertyAdapter extends WeakHolder<EmbeddedModule> {

    public DraleLixPropertyAdapter(EmbeddedModule owner, ResponseDispatcher listener) {
        super(owner, listener);
    }
}
