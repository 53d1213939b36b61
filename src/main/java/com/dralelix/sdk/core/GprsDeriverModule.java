/*
 * Drives units that receive configurations parsed by ConfigJsonParser and send slash-separated
 * text data. When a unit becomes available, a configuration cached in CoreRegistry is used if it
 * yields at least one property; otherwise the entry is removed and a ConfigRequest asks the
 * server, and onStatus caches any configuration that applies. Applying a configuration hands the
 * parsed properties to the listener through onItems. Reads subscribe the unit's MQTT hardware
 * module to one topic per property id, while incoming data is matched to the object's properties
 * and passed on through onValueMap.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Driver for units that send text of the form "objectId/propertyId/propertyValue". Configurations
 * are cached in CoreRegistry under "DQObject-" plus the unit id.
 */
class GprsDeriverModule extends DriverModule implements SessionListener {

    Integer getModuleId() {
        return 2; 
    }

    /**
     * Connection state changes are only logged and forwarded as onStateChanged and onFinished.
     */
    @Override
    void onConnected(DQUnit unit) {
        Logger.info("DraleLixIOGprsDeriverModule", String.format ("onConnection(%s)", unit.toString()));
        
        if (listener != null)
            listener.onStateChanged(this, unit);
    }
    
    @Override
    void onDisconnected(DQUnit unit) {
        Logger.info("DraleLixIOGprsDeriverModule", String.format ("onDisconnection(%s)", unit.toString()));
        
        if (listener != null)
            listener.onFinished(this, unit);
    }
    
    @Override
    void onData(DQUnit unit, byte[] data) {
        Logger.info("DraleLixIOGprsDeriverModule", "onDataReceivedFromUnit()");
        //Expected objectId/propertyId/propertyValue
        
    	String dataString = new String (data); 
        // The bytes are decoded with the platform default charset before splitting.
        String[] messageItems = dataString.split("/");
        
        // Only exactly three parts are accepted. For example, "s1/speed/42" gives object "s1",
        // property "speed" and value "42". "s1/speed/" yields two parts, because split drops
        // trailing empty strings, and a value containing "/" yields more than three; both are
        // dropped. An object id other than the unit's is dropped too.
        if (messageItems.length == 3) {
        		if (messageItems[0].equals(unit.objectId)) {
	            // Get the DqObject from the registry
        			DqObject dqObject = CoreRegistry.MAIN_INSTANCE.getObject(unit.objectId);
	            
	            // Data for an object that the registry doesn't hold is ignored.
	            if (dqObject == null) {
	                return;
	            }
	            
	            // The second part names the property, and the third becomes a single DataValue in
	            // a one-entry map.
	            DqProperty dqProperty = dqObject.getProperties().get(messageItems[1]);
	            
	            // Create DataValue
	            HashMap<DqProperty, List<DataValue>> values = new HashMap<DqProperty, List<DataValue>>();
	    			List<DataValue> updates = new ArrayList<DataValue>();
	    			updates.add(new DataValue(messageItems[2]));
	    			values.put(dqProperty, updates);
	            
	            // Call listener onValueMap
	            listener.onValueMap(dqObject, values);
        		}
        }
    }
    
    /**
     * Errors are forwarded to the listener as onRejected.
     */
    @Override
    public void onError(DQUnit unit, DqError error) {
    		if (listener != null)
            listener.onRejected(this, unit, error);
    }
    
    /**
     * Wraps the single property in a one-element collection for writeProperties.
     */
    @Override
    boolean onRequest(DQUnit unit, DqProperty property, boolean reqOrSub) {
        Vector<DqProperty> temp = new Vector<DqProperty>(1);
        temp.add(property);

        return writeProperties(unit, temp, reqOrSub);
    }

    boolean writeProperties(DQUnit unit, Collection<? extends DqProperty> properties, boolean reqOrSub) {
        return false;
    }
    
    /**
     * A configuration is cached only if applyConfiguration accepts it, so a later onUnitAvailable
     * can reuse it; a null unit is ignored.
     */
    @Override
    public void onStatus(DQUnit unit, String configuration) {
        if ((unit != null) && (applyConfiguration(unit, configuration))) {
            Logger.info("DraleLixIOGprsDeriverModule", "caching configuration for unit with serial '" + unit.unitId + "'");
            CoreRegistry.MAIN_INSTANCE.putSetting("DQObject-" + unit.unitId, configuration);
        }
    }

    @Override
    boolean onResponse(DQUnit unit, DqProperty property, boolean reqOrSub) {
        Vector<DqProperty> temp = new Vector<DqProperty>(1);
        temp.add(property);

        return readProperties(unit, temp, reqOrSub);
    }
    
    /**
     * Topics are property ids in iteration order, so properties "temp" and "rpm" give
     * {"temp","rpm"}. The cast requires the unit's hardware module to be an MqttHardwareModule.
     */
    boolean readProperties(DQUnit unit, Collection<? extends DqProperty> properties, boolean reqOrSub) {
        MqttHardwareModule hardware = (MqttHardwareModule)unit.hwModule;
        String[] topics = new String[properties.size()];

        int index = 0;
        for (DqProperty p : properties)
            topics[index++] = p.getObjectId();

        return hardware.subscribe(topics);
    }

    @Override
    void onUnitAvailable(DQUnit unit) {
        Logger.info("DraleLixIOGprsDeriverModule", "onUnitAvaiable()");
        
        String cachedConfiguration = CoreRegistry.MAIN_INSTANCE.getSetting("DQObject-" + unit.unitId);
        if ((cachedConfiguration != null) && (applyConfiguration(unit, cachedConfiguration))) {
            Logger.info("DraleLixIOGprsDeriverModule", "using cached configuration for unit with serial '" + unit.unitId + "'");
        } else {
            Logger.info("DraleLixIOGprsDeriverModule", "no configuration found for unit with serial '" + unit.unitId + "' (or error occurred while reading/parsing it). Asking server");
            // A missing or unusable entry is cleared before the server is asked, so the same bad
            // entry is not tried again on the next availability.
            CoreRegistry.MAIN_INSTANCE.removeSetting("DQObject-" + unit.unitId);
            new ConfigRequest(unit, this).execute();
        }
    }

    /**
     * Returns true only when parsing yields a non-null, non-empty list, whose items are copied
     * into a DqProperty list for onItems.
     */
    public boolean applyConfiguration(DQUnit unit, String configuration) {
        List<DraleLixProperty> dqProperties = ConfigJsonParser.parseConfiguration(unit, configuration);

        if ((dqProperties != null) && (dqProperties.size() > 0)) {
            ArrayList<DqProperty> tempList = new ArrayList<DqProperty>();

            for (DraleLixProperty dqProperty : dqProperties) {
                tempList.add(dqProperty);
            }

            if (listener != null) {
                listener.onItems(this, unit, tempList);
            }

            return true;
        } else {
            return false;
        }
    }

}
