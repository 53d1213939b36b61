/*
 * Callback contract an application implements to hear SDK events: startup, discovery, connection
 * and disconnection of objects, property updates, progress counts, read and write results,
 * incoming values and raw data, and errors graded as error, failure or fatal. Every method except
 * getContext is a notification.
 */
package com.dralelix.sdk.core;

import android.content.Context;
import android.util.Pair;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface DraleLixEventListener {
    void onStarted();

    void onObjectConnected(DqObject dqObject);

    void onObjectDisconnected(DqObject dqObject);

    void onConnectFailed(DqObject dqObject, DqError error);

    void onObjectDiscovered(DqObject dqObject);

    void onPropertiesUpdated(DqObject dqObject);

    void onProgress(int current, int total);

    void onError(Error error);

    /**
     * The one method that supplies something to the SDK rather than receiving an event: the
     * Android Context it should use.
     */
    Context getContext();

    void onFatal(DqError error);

    void onFailure(DqError error);

    void onTimeUpdate(DqObject dqObject, int value, Date date);

    void onData(DqObject dqObject, byte[] bytes);

    void onWriteResult(DqObject dqObject, Map<? extends DqProperty, ? extends DataValue> map);

    void onPropertyList(DqObject dqObject, List<Pair<DqProperty, DataValue>> list);

    void onValues(DqObject dqObject, Map<DqProperty, List<DataValue>> map);

    void onReadResult(DqObject dqObject, OperationType operationType, Collection<? extends DqProperty> collection);
}
