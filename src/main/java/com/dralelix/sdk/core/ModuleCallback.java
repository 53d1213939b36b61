package com.dralelix.sdk.core;

import android.util.Pair;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A module's callback object.
 */
public interface ModuleCallback
{
    /**
     * Methods taking a DraleLixUnitWrapper refer to one unit. onProgress, onStarted, onMessage,
     * onStatusCode and onError carry no unit.
     */
    void onUnitAvailable(DraleLixUnitWrapper unitWrapper);
    void onUnitConnected(DraleLixUnitWrapper unitWrapper);
    void onDataReceived(DraleLixUnitWrapper unitWrapper, byte[] data);
    void onValuesReceived(DraleLixUnitWrapper unitWrapper, List<Pair<String, DataValue>> valuesList);
    void onAcknowledged(DraleLixUnitWrapper unitWrapper, DqError status);
    void onProgress(int done, int total);
    void onStarted();
    void onMessage(DqError status);
    void onUnitDisconnected(DraleLixUnitWrapper unitWrapper);
    void onPropertiesLoaded(DraleLixUnitWrapper unitWrapper, Map<String, List<DataValue>> entries);
    void onTimestamp(DraleLixUnitWrapper unitWrapper, int timestamp, Date date);
    void onStatusCode(int code);
    void onError(Error error);
}
