package com.dralelix.sdk.core;

/**
 * A driver module. Transitions and results go through the listener given to setListener.
 */
abstract class DriverModule {
    protected StateCallbacks listener;

    void setListener( StateCallbacks stateCallbacks ) {
        this.listener = stateCallbacks;
    }

    abstract void onStart( DQUnit session );

    abstract void onStop( DQUnit session );

    abstract void onData( DQUnit session, byte[] buffer );

    abstract void onCancel( DQUnit session );

    abstract boolean onRequest( DQUnit session, DqProperty dqObject, boolean siteId );

    abstract boolean onResponse( DQUnit session, DqProperty dqObject, boolean siteId );
}
