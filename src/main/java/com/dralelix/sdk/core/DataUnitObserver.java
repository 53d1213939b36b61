package com.dralelix.sdk.core;

import com.dralelix.sdk.core.dispatch.ResponseDispatcher;
import com.dralelix.sdk.core.dispatch.WeakHolder;

/**
 * A DataUnitManager's weak observer.
 */
class DataUnitObserver extends WeakHolder<DataUnitManager> {
    /**
     * Holds the DataUnitManager through the WeakHolder base.
     */
    DataUnitObserver(DataUnitManager o, ResponseDispatcher disp)
    {
        super(o, disp);
    }
}
