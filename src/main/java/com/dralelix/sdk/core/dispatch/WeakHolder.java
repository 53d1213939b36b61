/*
 * Creates a weak reference to the owner inside its constructor.
 */
package com.dralelix.sdk.core.dispatch;

import java.lang.ref.WeakReference;

public class WeakHolder<T> {
    public WeakHolder(T owner, ResponseDispatcher dispatcher) {
        WeakReference<T> ref = new WeakReference<>(owner);
    }
}
