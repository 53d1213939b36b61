/*
 * Checked exception whose fixed message tells callers to supply the application context.
 */
package com.dralelix.sdk.core;

public class ContextUnavailableException extends Exception {
    public ContextUnavailableException() {
        super("DraleLix SDK needs the application context ( hint: use getApplicationContext() )");
    }
}
