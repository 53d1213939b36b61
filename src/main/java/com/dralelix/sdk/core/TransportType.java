/*
 * Transport kinds; each constant has a public mutable enabled flag, initially true.
 */
package com.dralelix.sdk.core;

public enum TransportType
{
    Bluetooth_2_1, Bluetooth_LE, Mqtt;

    public boolean enabled;

    {
        enabled = true;
    }
}
