/*
 * Represents one remote object built from DQUnits and a keyed set of properties, and tracks
 * whether any of its units is connected. connect2 and disconnect2 send requests to the units and
 * start a timer; the connected flag changes only later, when onUnitStatusChanged sees the units'
 * states change and stops that timer. Property reads and writes go through the owning unit's
 * driver module. Incoming values, data, updates and requests go to DQManager first on the calling
 * thread, then are posted to the listener on this object's own HandlerThread, in posting order.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import com.dralelix.sdk.util.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class DqObject {

	/**
	 * Units this object owns; addUnit fills it, and the callbacks check membership here before
	 * acting. As a HashSet, it does not add a unit equal to one already present.
	 */
	HashSet<DQUnit>	units = new HashSet<DQUnit>();

	private String name;
	private String objectId;

	/**
	 * Keyed by each property's getObjectId(); a property added later under the same key replaces
	 * the earlier one.
	 */
	private HashMap<String, DqProperty> properties = new HashMap<String, DqProperty>();

	/**
	 * Only onUnitStatusChanged changes this; connect2 and disconnect2 read it but never set it.
	 */
	boolean connected = false;
	/**
	 * When null, events still reach DQManager but nothing is posted to the handler.
	 */
	ObjectCallback	listener;	
	
	private double	latitude = 0;
	private double	longitude = 0;

	private HandlerThread handlerThread;
	private Handler handler;
	private DQObjectTimersHandler timers;

	/**
	 * Each object starts its own looper thread here; release must be called to stop it and the
	 * timers.
	 */
	private DqObject () {
		handlerThread = new HandlerThread ("com.dralelix.sdk.core.DQObject.mHandlerThread");
		handlerThread.start ();
		handler = new Handler(handlerThread.getLooper());
		timers = new DQObjectTimersHandler(this);
	}

	/**
	 * Ends this object's thread and its timers' threads, once it is removed from the registry.
	 */
	void release () {
		timers.quit();
		handlerThread.quit();
	}

	/**
	 * The object stays unconfigured, with isConfigured false, until setName gives it a name.
	 */
	DqObject (String id) {
		this ();
		objectId = id;
	}

	// Private methods 
	private boolean connectUnits () {
		for (DQUnit unit : units) {
			if (unit != null) {
				boolean success = unit.connect ();
				if (!success)
					Logger.warn("DQObject", "Connect request to unit {} failed", unit.unitId);
			} else { 
				Logger.error("DQObject", "DQObject (Name: {}, id:{}) has a reference to a null DQUnit!", name, objectId);
			}
		}
		return true;
	}
	
	/**
	 * Mirrors connectUnits for disconnection and likewise returns true whatever the results.
	 */
	private boolean disconnectUnits() {
		for (DQUnit unit : units) {
			if (unit != null) {
				boolean success = unit.disconnect ();
				if (!success)
					Logger.warn("DQObject", "Disconnect request to unit {} failed", unit.unitId);
			} else {
				Logger.error("DQObject", "DQObject (Name: {}, id:{}) has a reference to a null DQUnit!", name, objectId);
			}
		}
		return true;
	}
	
	/**
	 * Returns the property only when the name is non-null, non-empty, present in properties and
	 * readable; each failed check logs a warning and yields null, which the public entry points
	 * turn into false.
	 */
	private DqProperty findReadableProperty (String propertyName) {
		if (propertyName == null) {
			Logger.warn("DQObject", "Trying to make a read request with null propertyName");
			return null;
		}
		
		if (propertyName.length() == 0) {
			Logger.warn("DQObject", "Trying to make a read request with empty propertyName");
			return null;
		}
		
		DqProperty p = properties.get(propertyName);
		if (p == null) {
			Logger.warn("DQObject", "DQProperty {} not found", propertyName);
			return null;
		}
		
		if (!p.isReadable()) {
			Logger.warn("DQObject", "Cannot read DQProperty {}: it is not readable", propertyName);
			return null;
		}
		
		return p;
	}
	
	/**
	 * An empty unit set counts as idle.
	 */
	private boolean allUnitsIdle() {
		for (DQUnit unit:units)
			if (unit.connected)
				return false;

		return true;
	}
	
	// Public methods 
	
	public boolean writeProperty (String propertyId, boolean forceRemoteRequest) {
		// Uses the same readable-property lookup as readProperty, then passes the property and the
		// DQUnit from getUnitId() to that unit's driver module onResponse and returns its answer.
		DqProperty p = findReadableProperty(propertyId);
		
		if ( p == null)
			return false;
		
		return p.getUnitId().driverModule.onResponse(p.getUnitId(), p, forceRemoteRequest);
	}
	
	public boolean readProperty (String propertyId, boolean forceRemoteRequest) {
		DqProperty p = findReadableProperty(propertyId);
		
		if (p == null)
			return false;
		
		// forceRemoteRequest is passed through unchanged to the driver module's onRequest.
		return p.getUnitId().driverModule.onRequest(p.getUnitId(), p, forceRemoteRequest);
	}
	
	/**
	 * Acts only when the object is configured and not yet connected; connected stays false here
	 * until onUnitStatusChanged sets it.
	 */
	public synchronized boolean connect2() {
		Logger.debug("DQObject", "DQObject ({}) calling connect() on all its DQUnits", objectId);
		
		boolean ok;
		
		ok = false;
		if (isConfigured()) {
			if (!connected) {
				ok = connectUnits();
			} else {
				Logger.info("DQObject", "DQObject ({}) already connected", objectId);
			}
		} else {
			Logger.info("DQObject", "DQObject ({}) not ready, cannot call connect()", objectId);
		}
		
		// ok can only be true from connectUnits, and this method holds the same lock as
		// onUnitStatusChanged, so connected cannot change between the two checks.
		if (ok && !connected) {
			timers.startConnectTimer();
		}
		
		return ok;
	}
	
	/**
	 * Mirror of connect2: it needs a configured, connected object and leaves clearing connected to
	 * onUnitStatusChanged.
	 */
	public synchronized boolean disconnect2() {
		Logger.debug("DQObject", "DQObject ({}) calling disconnect() on all its DQUnits", objectId);
		
		boolean ok;
		
		ok = false;
		if (isConfigured()) {
			if (connected) {
				ok = disconnectUnits();
			} else {
				Logger.info("DQObject", "DQObject ({}) already disconnected", objectId);
			}
		} else { 
			Logger.info("DQObject", "DQObject ({}) not ready, cannot call disconnect()", objectId);
		}

		if (ok && connected) {
			timers.startDisconnectTimer();
		}
		
		return ok;
	}

	// Getters 
	public double getLatitude () {
		return latitude;
	}
	
	public double getLongitude () {
		return longitude;
	}
	
	public String getObjectId () {
		return objectId;
	}
	
	public String getName () {
		return name;
	}
	
	/**
	 * Returns the live map rather than a copy, and driver modules look properties up in it
	 * directly.
	 */
	public HashMap<String, DqProperty> getProperties () {
		return properties;
	}
	
	public boolean isConnected () {
		return connected;
	}
	
	// Setters 
	void setLatitude (double lat) {
		latitude = lat;
	}
	
	void setLongitude (double lng) {
		longitude = lng;
	}
	
	void setName (String newName) {
		name = newName;
	}

	// Properties 
	synchronized void addUnit (DQUnit unit, List<DqProperty> props) { 
		units.add (unit);
		
		for (DqProperty entry : props) {
			properties.put (entry.getObjectId(), entry);
		}
	}

	// Callbacks 

	void onUnitError (final DQUnit unit, final DqError error) {
		// Errors for units this object doesn't own are only logged; errors for owned units reach
		// the listener on the handler thread.
		if (units.contains (unit)) {
			// On a bonding error (the only error CoreLogic reports here) all running timers are stopped.
			if (error.code == 4)
				timers.stopAllTimers();
			// Notify the listener
			if (listener != null) {
				handler.post(new Runnable() { @Override
				public void run() { listener.onError (error); } });
			}
		} else { 
			Logger.warn("DQObject", "DQObject received an error notification (Error: {}) for a dqUnit () it doesn't own", 
					error.message, unit.unitId);
		}
	}

	/**
	 * Recomputes the flag from the units. For example, if one of two units has just connected,
	 * allUnitsIdle is false and nextStatus is true, so a disconnected object becomes connected,
	 * stops its connect timer and calls connectUnits. When the last unit drops, the reverse path
	 * runs.
	 */
	synchronized void onUnitStatusChanged (final DQUnit unit) { 
		Logger.info("DQObject", "onDQUnitStatusChanged - unit serial: {}", unit.unitId);
		for (DQUnit u : units)
			Logger.info("DQObject", "Object has unit with serial {}", u.unitId);
		
		if (units.contains(unit)) {
			boolean nextStatus = !allUnitsIdle();
			
			if (!connected && nextStatus) {
				// At least one unit is connected
				connected = true;
				timers.stopConnectTimer();
				connectUnits();
				
			} else if (connected && !nextStatus) {
				// No unit is connected any more
				connected = false;
				timers.stopDisconnectTimer();
				disconnectUnits();
				
			} else {
				Logger.debug("DQObject", "DQObject already disconnected, onObjectDisconnection() will not be fired");
			}
			
		} else {
			Logger.warn("DQObject", "DQObject {} ({}) received a notification for a dqUnit ({}) it doesn't own",
					objectId, name, unit.unitId);
		}
	}
	
	void onPropertyValuesReceived (final Map<DqProperty, List<DataValue>> valueMap) {

		// Log every received value
		for (DqProperty p : valueMap.keySet()) {
			Logger.debug("DQObject", "Received new values for DQProperty {}:", p.getObjectId());
			for (DataValue v : valueMap.get(p))
				Logger.debug("DQObject", v.getText());
		}
		
		// DQManager gets the values synchronously, before the listener, which runs later on the
		// handler thread.
		DQManager.MAIN_INSTANCE.dispatchValues(this, valueMap);

		if (listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onPropertyValues(valueMap);
				}
			});
		}
	}

    /**
     * Follows the same order as property values: DQManager on the calling thread, then the
     * listener on the handler thread with the same array reference.
     */
    public void onDataReceived(final byte[] data) {
        DQManager.MAIN_INSTANCE.dispatchData(this, data);

        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onData(data);
                }
            });
        }
    }

	/**
	 * Single-property updates are delivered in the same two steps.
	 */
	void onPropertyUpdates (final List<Pair<DqProperty, DataValue>> pairs) {
		
		DQManager.MAIN_INSTANCE.dispatchPropertyList(this, pairs);
		
		if (listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onPropertyUpdates(pairs);
				}
			});
		}
	}

	/**
	 * Only notifies the listener and does not dispatch to DQManager. Any type other than WRITE is
	 * cast to MultiMessage, so read requests must be of that class.
	 */
	void onRequestResult (final AbstractMessage req, final DqError err) {
		if (listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (req.getType() == OperationType.WRITE) 
						listener.onWriteResult (((WriteRequest)req).getValues(), err); 
					else 
						listener.onReadResult (req.getType(), ((MultiMessage)req).getItems(), err);
				}
			});
		}
	}
	
	/**
	 * Dispatches to DQManager first, then to the listener with the same WRITE-versus-read split as
	 * onRequestResult.
	 */
	void onRequest (final AbstractMessage req) { 
		DQManager.MAIN_INSTANCE.dispatchRequestResult(this, req);
		if (listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (req.getType() == OperationType.WRITE) 
						listener.onWriteRequest (((WriteRequest)req).getValues());
					else 
						listener.onReadRequest (req.getType(), ((MultiMessage)req).getItems());
				}
			});
		}
	}
	
	void onMessage(String msg){}
	void handleMessage(PictureInfo msg){}
	void handleNotice(String notice){}
	
	/**
	 * A non-null name is the only sign of configuration that connect2 and disconnect2 check.
	 */
	boolean isConfigured () {
		return (name != null);
	}

	@Override
	public String toString() {
		return super.toString ()+ "{" +
				"name='" + name + '\'' +
				", objectId='" + objectId + '\'' +
				", connected=" + connected +
				'}';
	}

	@Override
	public boolean equals(Object object) {
        // Equality depends only on name; an object whose name is not set yet equals no other.
        return  (object instanceof DqObject) && ((DqObject) object).name != null && ((DqObject) object).name.equals(name);
    }
}
