/*
 * Supplies one process-wide GinoManager, created on first request and then shared. It adds a
 * ResponseDispatcher channel between the GinoToSmartphone and SmartphoneToGino message types, with
 * a property adapter built over it. The channel is created in initialize, which getInstance calls
 * right after construction, and is registered as a connector each time an object connects.
 */
package com.dralelix.sdk.core;

import android.content.Context;

import com.dralelix.sdk.core.dispatch.ResponseDispatcher;

public class GinoModule extends GinoManager {
	
	/**
	 * volatile so that the double-checked locking in getInstance never hands out a half-built
	 * instance.
	 */
	static volatile GinoModule instance;
	
	public static enum MessageType implements BleUuids.NamedItem {
		SmartphoneToGino(0x20, "SmartphoneToGino"),
		GinoToSmartphone(0x21,"GinoToSmartphone"),
		
		TickTime(0x22, "TickTime"),
		DM1(0x23, "DM1"),
		KeyStatus(0x24, "KeyStatus"),
		TractorVIN(0x25, "TractorVIN");
		
		final String name;
		private MessageType (int code, String typeName) {
			name = typeName;
		}
		
		@Override
		public String getName () {
			return name;
		}
	}
	
	public GinoModule(ModuleCallback callback) {
		super(callback);
	}
	
	/**
	 * Uses registry id 0.
	 */
	public static GinoManager getDefaultInstance (Context context, ModuleCallback callback, SdkMarker marker, String sdkId, String applicationId) {
		return GinoModule.getInstance(context, callback, marker, 0, sdkId, applicationId);
	}
	
	/**
	 * Only the first call constructs and initializes the instance; later calls return that
	 * instance whatever arguments they pass. Each distinct callback is added to listeners once.
	 */
	public static GinoManager getInstance (Context context, ModuleCallback callback, SdkMarker marker, int customRegistryId, String sdkId, String applicationId) {
		if (instance == null) {
			synchronized (GinoManager.class) {
			if (instance == null) {
				instance = new GinoModule(callback);
				instance.initialize(context, marker, sdkId, applicationId, customRegistryId);
			}
			}
		}
		if (!instance.listeners.contains(callback)) {
			instance.listeners.add(callback);
		}
		return instance;
	}
	
	private ResponseDispatcher channel;
	
	@Override
	protected void initialize(Context context, SdkMarker internalListener,
			String sdkId, String applicationId,	int customRegistryId) {
		
		// Base setup runs before the channel and adapter are built.
		super.initialize(context, internalListener, sdkId, applicationId, customRegistryId);
        
		// Create the message channel and its property adapter
		channel = new ResponseDispatcher(MessageType.GinoToSmartphone, MessageType.SmartphoneToGino, ConfigCommand.values(), this);
		
		new DraleLixPropertyAdapter(this, channel);
	}

	@Override
    public void onObjectConnected(DqObject dqObject) {
        super.onObjectConnected(dqObject);
        registerConnector(channel);
    }
	
}
