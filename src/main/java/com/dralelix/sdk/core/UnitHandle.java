package com.dralelix.sdk.core;

// wraps the raw platform-dependent data source
public abstract class UnitHandle {

    private Object value;

    /**
     * The wrapped object is stored by reference, and getValue returns it as is.
     */
    public UnitHandle(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
