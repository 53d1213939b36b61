/*
 * Generic single-method callback that a lambda can implement.
 */
package com.dralelix.sdk.util;

/**
 * Receives one result.
 */
public interface ResultCallback<T> {
    void onResult(T result);
}
