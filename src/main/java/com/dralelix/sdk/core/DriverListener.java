package com.dralelix.sdk.core;

/**
 * Callbacks from a hardware module. Every call carries both the module and the unit it concerns.
 */
public interface DriverListener {
    /**
     * Called when data is received from a module
     *
     * @param data The received (raw) data
     */
    void onDataReceived(HardwareModule hardwareModule, DQUnit unit, byte[] data);

    /**
     * Called when an error is received from a module
     *
     * @param error The error received from the module
     */
    void onError(HardwareModule hardwareModule, DQUnit unit, DqError error);

    /**
     * Called when the module is connected
     */
    void onConnected(HardwareModule hardwareModule, DQUnit unit);
    /**
     * Counterpart of onConnected, with the same module and unit arguments.
     */
    void onDisconnected(HardwareModule hardwareModule, DQUnit unit);
}
