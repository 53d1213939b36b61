package com.dralelix.sdk.core;

import android.util.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Receiver for property selections, value updates, raw data and the outcome of read, write and
 * notify requests, the latter reported with a DqError.
 */
public interface ObjectCallback
{

    void clear();

    void reset();

    void setSelection(OperationType sel, Collection<? extends DqProperty> changed);

    void updateValues(Map<? extends DqProperty, ? extends PropertyEntry> nVals);

    void updateGroups(Map<DqProperty, List<PropertyEntry>> grouped);

    void applyPairs(List<Pair<DqProperty, PropertyEntry>> pairs);

    void onDataReceived(byte[] val);

    void requestRead(DqError error);

    void requestWrite(OperationType operationType, Collection<? extends DqProperty> properties, DqError error);

    void applyValues(Map<? extends DqProperty, ? extends PropertyEntry> readValues, DqError error);

    void requestNotify(DqError error);

    void stop();
}
