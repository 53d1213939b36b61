/*
 * Declares the callbacks that an implementer receives for connection and disconnection, read and
 * write requests and their results, grouped property values and single updates, raw bytes, and
 * errors. The result callbacks pass a DqError alongside the properties or values they concern.
 */
package com.dralelix.sdk.core;

import android.util.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ObjectCallback
{

    void onConnected();

    void onDisconnected();

    void onReadRequest(OperationType operationType, Collection<? extends DqProperty> properties);

    void onWriteRequest(Map<? extends DqProperty, ? extends DataValue> values);

    void onPropertyValues(Map<DqProperty, List<DataValue>> grouped);

    void onPropertyUpdates(List<Pair<DqProperty, DataValue>> pairs);

    void onData(byte[] val);

    void onConnectError(DqError error);

    void onDisconnectError(DqError error);

    void onReadResult(OperationType operationType, Collection<? extends DqProperty> properties, DqError error);

    void onWriteResult(Map<? extends DqProperty, ? extends DataValue> values, DqError error);

    void onError(DqError error);

    void onPropertiesUpdated();
}
