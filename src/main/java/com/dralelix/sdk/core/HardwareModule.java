/*
 * Defines the transport contract that a unit's connect and disconnect calls reach through its
 * hwModule. Implementations send, receive, connect and disconnect for a given unit and report
 * results as booleans. setListener attaches the DriverListener that receives connection events;
 * ModuleLoader sets it to CoreLogic and clears it on a replaced module.
 */
package com.dralelix.sdk.core;

public abstract class HardwareModule {

    public DriverListener listener;

    public abstract boolean isAvailable();

    public abstract Integer getModuleId();

    public abstract TransportType getLinkInfo();

    public abstract boolean send(DQUnit unit, byte[] payload);

    public abstract boolean connect(DQUnit unit);

    public abstract boolean disconnect(DQUnit unit);

    public abstract boolean receive(DQUnit unit, byte[] payload);

    void setListener(DriverListener listener){
        this.listener = listener;
    }
}
