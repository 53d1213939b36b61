/*
 * Declares the hooks a driver module implements for a unit's connection, availability, incoming
 * data, disconnection and property requests and responses; the module reports back through the
 * listener field.
 */
package com.dralelix.sdk.core;

/**
 * A driver module. Transitions and results go through the listener given to setListener.
 */
abstract class DriverModule {
    /**
     * Null until setListener is called.
     */
    protected StateCallbacks listener;

    void setListener( StateCallbacks stateCallbacks ) {
        this.listener = stateCallbacks;
    }

    abstract void onConnected( DQUnit session );

    abstract void onUnitAvailable( DQUnit session );

    abstract void onData( DQUnit session, byte[] buffer );

    abstract void onDisconnected( DQUnit session );

    abstract boolean onRequest( DQUnit session, DqProperty property, boolean forceRemoteRequest );

    abstract boolean onResponse( DQUnit session, DqProperty property, boolean forceRemoteRequest );
}
