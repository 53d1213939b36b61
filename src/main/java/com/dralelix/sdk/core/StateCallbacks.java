/*
 * Most calls carry the reporting DriverModule and DQUnit, or the DqObject concerned: lifecycle
 * (state change, finish, rejection, reset), data (property lists, values as a map or as pairs, raw
 * payloads, read and abort outcomes), progress and errors. shouldSend alone returns a value, a
 * boolean for an outgoing buffer.
 */
package com.dralelix.sdk.core;

import android.util.Pair;

import java.util.List;
import java.util.Map;

/**
 * Driver modules report their results and transitions to their owner through these callbacks.
 */
interface StateCallbacks {

    void onStateChanged( DriverModule state, DQUnit session );

    boolean shouldSend( DQUnit session, byte[] buffer );

    void onFinished( DriverModule state, DQUnit session );

    void onReset();

    void onItems( DriverModule state, DQUnit session, List<DqProperty> items );

    void onValueMap(DqObject context, Map<DqProperty, List<DataValue>> values);

    void onValues( DqObject context, List<Pair<DqProperty, DataValue>> values );

    void onProgress( int prevError, int bytesWritten );

    void onRawData( DqObject dqObject, byte[] payload );

    void onAborted(DqObject dqObject, AbstractMessage message, DqError error);

    void onRead(DqObject dqObject, AbstractMessage message);

    void onError(Error error);

    void onRejected(DriverModule state, DQUnit session, DqError error);

}
