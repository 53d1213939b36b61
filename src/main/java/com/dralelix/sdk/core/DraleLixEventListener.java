package com.dralelix.sdk.core;

import android.content.Context;
import android.util.Pair;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface DraleLixEventListener {
    void onStarted();

    void onConnected(DqObject dqObject);

    void onDisconnected(DqObject dqObject);

    void onObjectError(DqObject dqObject, DqError dQError);

    void onIdle(DqObject dqObject);

    void onReset(DqObject dqObject);

    void onProgress(int current, int total);

    void onError(Error error);

    Context getContext();

    void onDriverError(DqError dQError);

    void onDriverWarning(DqError dQError);

    void onTimestamp(DqObject dqObject, int value, Date date);

    void onDataReceived(DqObject dqObject, byte[] bytes);

    void onValuesChanged(DqObject dqObject, Map<? extends DqProperty, ? extends PropertyEntry> map);

    void onPairs(DqObject dqObject, List<Pair<DqProperty, PropertyEntry>> list);

    void onValuesReceived(DqObject dqObject, Map<DqProperty, List<PropertyEntry>> map);

    void onValuesRequested(DqObject dqObject, OperationType operationType, Collection<? extends DqProperty> collection);
}
