/*
 * Fans each ModuleCallback event out to every listener in a shared collection, so a group of
 * listeners can be registered as one callback. Each dispatch method takes a fresh snapshot of the
 * collection and calls the matching method on each listener in the snapshot's order, passing the
 * arguments through unchanged. Listeners are called one after another on the calling thread. An
 * exception thrown by one listener stops the dispatch and propagates, so the listeners after it
 * miss that event.
 */
package com.dralelix.sdk.core;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CompositeListener implements ModuleCallback {


    /**
     * Kept by reference, not copied, so listeners that the owner adds or removes later are reached
     * from the next dispatch on.
     */
    Collection<ModuleCallback> listeners;

    /**
     * The collection must not be null, because every dispatch copies it.
     */
    public CompositeListener(Collection<ModuleCallback> listeners) {
        this.listeners = listeners;
    }

    // iterates over a copy of the listener collection
    private Iterator<ModuleCallback> snapshotListeners() {
        // Copying into an ArrayList lets a listener add or remove listeners while an event is
        // being delivered without disturbing the loop. Such changes take effect from the next
        // event, not the current one.
        return new ArrayList<>(this.listeners).iterator();
    }

    @Override
    public void onUnitConnected(DraleLixUnitWrapper unit) {
        // A listener added during this loop does not receive this connect event, and one removed
        // during it still does.
        for(Iterator<ModuleCallback> it = this.snapshotListeners(); it.hasNext(); ) {
            ModuleCallback listener = it.next();
            listener.onUnitConnected(unit);
        }
    }

    @Override
    public void onDataReceived(DraleLixUnitWrapper unit, byte[] payload) {
        for(Iterator<ModuleCallback> it = this.snapshotListeners(); it.hasNext(); ) {
            ModuleCallback listener = it.next();
            listener.onDataReceived(unit, payload);
        }
    }

    @Override
    public void onUnitDisconnected(DraleLixUnitWrapper unit) {
        for(Iterator<ModuleCallback> it = this.snapshotListeners(); it.hasNext(); ) {
            ModuleCallback listener = it.next();
            listener.onUnitDisconnected(unit);
        }
    }

    @Override
    public void onError(Error err) {
        for(Iterator<ModuleCallback> it = this.snapshotListeners(); it.hasNext(); ) {
            ModuleCallback listener = it.next();
            listener.onError(err);
        }
    }

    @Override
    public void onMessage(DqError msg) {
        for(Iterator<ModuleCallback> it = this.snapshotListeners(); it.hasNext(); ) {
            ModuleCallback listener = it.next();
            listener.onMessage(msg);
        }
    }


    @Override
    public void onPropertiesLoaded(DraleLixUnitWrapper unit, Map<String, List<DataValue>> properties) {
        for(Iterator<ModuleCallback> it = this.snapshotListeners(); it.hasNext(); ) {
            ModuleCallback listener = it.next();
            listener.onPropertiesLoaded(unit, properties);
        }
    }


    @Override
    public void onProgress(int step, int total) {
        for(Iterator<ModuleCallback> it = this.snapshotListeners(); it.hasNext(); ) {
            ModuleCallback listener = it.next();
            listener.onProgress(step, total);
        }
    }


    @Override
    public void onStarted() {
        for(Iterator<ModuleCallback> it = this.snapshotListeners(); it.hasNext(); ) {
            ModuleCallback listener = it.next();
            listener.onStarted();
        }
    }


    @Override
    public void onStatusCode(int code) {
        for(Iterator<ModuleCallback> it = this.snapshotListeners(); it.hasNext(); ) {
            ModuleCallback listener = it.next();
            listener.onStatusCode(code);
        }
    }

    @Override
    public void onTimestamp(DraleLixUnitWrapper unit, int timestamp, Date date) {
        for(Iterator<ModuleCallback> it = this.snapshotListeners(); it.hasNext(); ) {
            ModuleCallback listener = it.next();
            listener.onTimestamp(unit, timestamp, date);
        }
    }


    @Override
    public void onAcknowledged(DraleLixUnitWrapper unit, DqError err) {
        for(Iterator<ModuleCallback> it = this.snapshotListeners(); it.hasNext(); ) {
            ModuleCallback listener = it.next();
            listener.onAcknowledged(unit, err);
        }
    }


    @Override
    public void onValuesReceived(DraleLixUnitWrapper unit, List<Pair<String, DataValue>> values) {
        for(Iterator<ModuleCallback> it = this.snapshotListeners(); it.hasNext(); ) {
            ModuleCallback listener = it.next();
            listener.onValuesReceived(unit, values);
        }
    }

    @Override
    public void onUnitAvailable(DraleLixUnitWrapper unit) {
        for(Iterator<ModuleCallback> it = this.snapshotListeners(); it.hasNext(); ) {
            ModuleCallback listener = it.next();
            listener.onUnitAvailable(unit);
        }
    }
}
