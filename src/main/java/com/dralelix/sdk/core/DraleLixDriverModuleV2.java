/*
 * Connects unit events to the unit's protocol manager and to the module listener. When a unit
 * becomes available, its configuration comes from the stored settings or, failing that, from a
 * server request, and the parsed properties go to listener.onItems. Reads and subscriptions
 * validate every property, key them by read-handler identifier and hand them to
 * protocolManager.sendToDevices with mode 0 or 1; onRequest and onResponse wrap a single property
 * into that same path. On disconnect the unit gets a fresh ProtocolManager before the listener
 * hears onFinished.
 */
package com.dralelix.sdk.core;

import android.util.Log;
import android.util.SparseArray;

import com.dralelix.sdk.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class DraleLixDriverModuleV2 extends DriverModule implements SessionListener {

    private static final String LOG_TAG = "DQuidDriverModuleV2";

    /**
     * CoreRegistry stores driver modules under this id, so another module returning the same id
     * would replace this one there.
     */
    Integer getModuleId() {
        return 3;
    }

    /**
     * False for a null property, an offline unit, a property that is not a DraleLixProperty, one that
     * is not readable, or one without a read handler. The online check comes before the cast.
     */
    private boolean isReadable(DqProperty property) {
        if (property == null) {
            Logger.error(LOG_TAG, "checkDraleLixPropertyReadness() on null DQProperty");
            return false;
        }
        if(!property.isUnitOnline()){
            Logger.info(LOG_TAG, "DQProperty {} not available", property.getObjectId());
            return false;
        }
        DraleLixProperty qp = null;
        try {
            qp = (DraleLixProperty)property;
            PacketInfo info = qp.getReadHandler();

            if(!property.isReadable()||info==null){
                Logger.warn(LOG_TAG, "DQProperty {} is not readable", property.getObjectId());
                return false;
            }
        }
        catch(ClassCastException e){
            Logger.error(LOG_TAG, "The DQProperty is not an instance of DraleLixProperty");
            return false;
        }
        return true;
    }

    /**
     * All-or-nothing: one unusable property makes the whole call return null, while an empty
     * collection yields an empty array. Keys are the low 16 bits of the read handler's identifier,
     * so two properties with the same code keep only the later one.
     */
    private SparseArray<DraleLixProperty> toSparseArray(Collection<? extends DqProperty> properties) {
        if (properties == null) {
            Logger.error(LOG_TAG, "readProperties() called with empty properties list");
            return null;
        }

        SparseArray<DraleLixProperty> sparseArray = new SparseArray<>(properties.size());
        for (DqProperty property : properties) {
            if (isReadable(property)) {
                DraleLixProperty p = (DraleLixProperty) property;
                PacketInfo info = p.getReadHandler();
                int code = info.identifier & 0xFFFF;
                sparseArray.put(code, p);
            } else {
                Logger.error(LOG_TAG, "Cannot use DQProperty {} for reading",
                        property == null ? null : property.getObjectId());
                return null;
            }
        }
        return sparseArray;
    }

    /**
     * Returns false, without calling the listener, when parsing yields null or no properties; a
     * missing listener still counts as success.
     */
    private boolean applyConfiguration(DQUnit u, String unitConfiguration) {
        List<DraleLixProperty> objectList = ConfigJsonParser.parseConfiguration(u, unitConfiguration);

        if (objectList == null || objectList.isEmpty()) {
            return false;
        }
        List<DqProperty> properties = new ArrayList<>();
        for (DraleLixProperty obj : objectList) {
            properties.add(obj);
        }
        if (listener != null) {
            listener.onItems(this, u, properties);
        }
        return true;
    }

    @Override
    void onConnected(DQUnit unit) {
        Logger.debug(2, LOG_TAG, "onConnection");
        // The session id comes from getSdkId, which is the application id in APPLICATION mode and
        // the SDK id otherwise.
        unit.protocolManager.initSession(unit, CoreRegistry.MAIN_INSTANCE.getSdkId());
    }

    /**
     * Loads the configuration stored under "DQObject-" plus the unit id. A missing or unparsable
     * configuration is logged and asked of the configuration server (ConfigRequest).
     */
    @Override
    void onUnitAvailable(DQUnit unit) {
        Logger.debug(2, LOG_TAG, "onDQUnitAvailable");

        // getSetting also returns null when no context is set, which sends this unit to the server
        // as well.
        String unitConfiguration = CoreRegistry.MAIN_INSTANCE.getSetting("DQObject-" + unit.unitId);

        if (unitConfiguration == null || !applyConfiguration(unit, unitConfiguration)) {
            Logger.error(LOG_TAG,
                    "no configuration found for unit with serial '{}' " +
                            "(or error occurred while reading/parsing it). Asking server", unit.unitId);
            new ConfigRequest(unit, this).execute();
        } else {
            Logger.info(LOG_TAG, "using cached configuration for unit with serial '{}'", unit.unitId);
        }
    }

    /**
     * The server's answer to the ConfigRequest of onUnitAvailable. It is cached only when it parses.
     */
    @Override
    public void onStatus(DQUnit unit, String configuration) {
        // applyConfiguration runs before putSetting, so a reply that yields no properties is never
        // stored and the next availability asks the server again.
        if (unit != null && applyConfiguration(unit, configuration)) {
            CoreRegistry.MAIN_INSTANCE.putSetting("DQObject-" + unit.unitId, configuration);
        }
    }

    @Override
    public void onError(DQUnit unit, DqError error) {
        // Errors reported to this module are forwarded to the listener as onRejected, together
        // with the unit.
        if (listener != null) {
            listener.onRejected(this, unit, error);
        }
    }

    @Override
    void onData(DQUnit unit, byte[] data) {
        Logger.debug(2, LOG_TAG, "onDataReceivedFromUnit");
        // Received bytes are parsed by the unit's protocol manager, not by this module.
        unit.protocolManager.onDataReceived(unit, data);
    }

    @Override
    void onDisconnected(DQUnit unit) {
        Log.d(LOG_TAG, "onDisconnection");
        // The old protocol manager is released and replaced with a fresh ProtocolManager, so the next
        // session does not reuse its state. The listener hears of this only afterwards.
        unit.protocolManager.release(unit);
        unit.protocolManager = new ProtocolManager(unit);

        if (listener != null) {
            listener.onFinished(this, unit);
        }
    }

    @Override
    boolean onRequest(DQUnit unit, DqProperty property, boolean isRetry) {
        Logger.debug(2, LOG_TAG, "readProperty");
        // One property is wrapped in a one-element list so it goes through the same validation and
        // request as a batch.
        Collection<DqProperty> list = new ArrayList<>(1);
        list.add(property);
        return readProperties(unit, list, isRetry);
    }

    @Override
    boolean onResponse(DQUnit unit, DqProperty property, boolean isRetry) {
        Logger.debug(2, LOG_TAG, "subscribeToProperty");
        Collection<DqProperty> list = new ArrayList<>(1);
        list.add(property);
        return subscribeToProperties(unit, list, isRetry);
    }

    /**
     * Returns false without sending when no listener is set or any property fails validation;
     * otherwise it returns what sendToDevices returns.
     */
    boolean readProperties(DQUnit unit, Collection<? extends DqProperty> properties, boolean isRetry) {
        Logger.debug(2, LOG_TAG, "readProperties");
        if (listener == null) {
            return false;
        }

        SparseArray<DraleLixProperty> sparseArray = toSparseArray(properties);
        if (sparseArray == null) {
            Logger.error(LOG_TAG, "Cannot perform readProperties() request");
            return false;
        }

        // mode 0: read
        return unit.protocolManager.sendToDevices(unit, sparseArray, 0, isRetry);
    }


    /**
     * Same checks and return values as readProperties; only the mode passed to sendToDevices
     * differs.
     */
    boolean subscribeToProperties(DQUnit unit, Collection<? extends DqProperty> properties, boolean isRetry) {
        Logger.debug(2, LOG_TAG, "subscribeToProperties");
        if (listener == null) {
            return false;
        }

        SparseArray<DraleLixProperty> sparseArray = toSparseArray(properties);
        if (sparseArray == null) {
            Logger.error(LOG_TAG, "Cannot perform readProperties() request");
            return false;
        }

        // mode 1: subscribe
        return unit.protocolManager.sendToDevices(unit, sparseArray, 1, isRetry);
    }
}
