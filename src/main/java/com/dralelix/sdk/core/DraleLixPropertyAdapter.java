/*
 * WeakHolder bound to GinoManager; the constructor passes owner and dispatcher straight to the
 * parent.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.core.dispatch.ResponseDispatcher;
import com.dralelix.sdk.core.dispatch.WeakHolder;

public class DraleLixPropertyAdapter extends WeakHolder<GinoManager> {

    public DraleLixPropertyAdapter(GinoManager owner, ResponseDispatcher listener) {
        super(owner, listener);
    }
}
