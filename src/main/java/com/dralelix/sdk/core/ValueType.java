/*
 * Four value kinds: number, string, boolean and raw.
 */
package com.dralelix.sdk.core;

public enum ValueType {
    DQ_NUMBER,
    DQ_STRING,
    DQ_BOOLEAN,
    DQ_RAW
}
