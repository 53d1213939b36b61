package com.dralelix.sdk.core;

import com.dralelix.sdk.core.dispatch.ResponseDispatcher;
import com.dralelix.sdk.core.dispatch.WeakHolder;

/**
 * A GinoManager's weak observer.
 */
class DataUnitObserver extends WeakHolder<GinoManager> {
    /**
     * Holds the GinoManager through the WeakHolder base.
     */
    DataUnitObserver(GinoManager o, ResponseDispatcher disp)
    {
        super(o, disp);
    }
}
