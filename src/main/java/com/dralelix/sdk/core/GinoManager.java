/*
 * Sits between DQManager and the application. After initialize registers it as DQManager's
 * listener, object events come in through the DraleLixEventListener methods and go to every
 * ModuleCallback through CompositeListener, with objects wrapped and property values keyed by
 * name. Value maps reach each registered ResponseDispatcher before the callbacks see them. connect
 * and disconnect only start the operation, and its outcome arrives later as an event. The static
 * setters write process-wide singletons and statics, so they affect every instance.
 */
package com.dralelix.sdk.core;

import android.content.Context;
import android.util.Pair;
import android.util.SparseArray;

import com.dralelix.sdk.core.dispatch.ResponseDispatcher;
import com.dralelix.sdk.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the SDK and turns its object events into ModuleCallback events: every DqObject is handed
 * to the callbacks wrapped in a DraleLixUnitWrapper, and property values are keyed by property
 * name. Events arrive on DQManager's handler thread.
 */
public class GinoManager implements DraleLixEventListener, ResponseDispatcher.Owner, DraleLixMarker {

    private static final String TAG = "GinoManager";

    /**
     * The application's callbacks. CompositeListener holds this collection by reference, so
     * callbacks added later are notified too.
     */
    protected final Collection<ModuleCallback> listeners = new CopyOnWriteArrayList<>();
    private final CompositeListener callbacks = new CompositeListener(listeners);

    /**
     * Message channels that receive the property values of connected objects.
     */
    private final List<ResponseDispatcher> connectors = new CopyOnWriteArrayList<>();

    /**
     * Null until initialize runs; getContext returns it as it is.
     */
    private Context context;

    public GinoManager(ModuleCallback callback) {
        listeners.add(callback);
    }

    /**
     * Sets the base URL of the configuration server (ending with '/'). Set it before the SDK
     * starts; the default is the vendor's API base.
     */
    public static void setServerUrl(String url) {
        CoreRegistry.MAIN_INSTANCE.setServerUrl(url);
    }

    /**
     * Sets the URL of the MQTT broker that units reached over GPRS publish to.
     */
    public static void setBrokerUrl(String url) {
        MqttHardwareModule.brokerUrl = url;
    }

    /**
     * Sets the account the SDK logs in to the MQTT broker with.
     */
    public static void setBrokerAccount(String userName, String password) {
        MqttHardwareModule.brokerUserName = userName;
        MqttHardwareModule.brokerPassword = password;
    }

    /**
     * Sets the auth key (Base64 text) the application holds for its units.
     */
    public static void setAuthKey(String key) {
        CoreRegistry.MAIN_INSTANCE.setAuthKey(key);
    }

    /**
     * Hands the context to the SDK, runs it in application mode with the SDK id and application id
     * the application gives, registers the Gino modules and starts every discovery channel.
     */
    protected void initialize(Context context, SdkMarker internalListener, String sdkId,
                              String applicationId, int customRegistryId) {
        this.context = context;
        // If DQManager cannot take the listener, the method logs and returns before the mode, ids,
        // modules or channels are set, so nothing starts.
        try {
            DQManager.MAIN_INSTANCE.setListener(this);
        } catch (ContextUnavailableException e) {
            Logger.error(TAG, e.getMessage());
            return;
        }

        // The mode, ids and internal listener are all set before loadModules runs and before any
        // channel starts.
        CoreRegistry.MAIN_INSTANCE.setMode(Mode.APPLICATION);
        CoreRegistry.MAIN_INSTANCE.setSdkId(sdkId);
        CoreRegistry.MAIN_INSTANCE.setApplicationId(applicationId);
        SharedDispatcher.SHARED.setListener(internalListener);

        ModuleLoader.loadModules(this);

        // SparseArray is walked by index, so channels start in ascending key order.
        SparseArray<ChannelBase> channels = CoreRegistry.MAIN_INSTANCE.channels;
        for (int i = 0; i < channels.size(); i++) {
            Logger.debug(TAG, "Starting discovery channel {}", channels.keyAt(i));
            channels.valueAt(i).start(context);
        }
    }

    /**
     * Adds a message channel that receives the property values of connected objects.
     */
    void registerConnector(ResponseDispatcher connector) {
        // The contains check keeps a connector from being added twice and getting every value map
        // twice.
        if (!connectors.contains(connector))
            connectors.add(connector);
    }

    /**
     * Connects the unit's object; the outcome arrives as onUnitConnected or onAcknowledged.
     */
    public boolean connect(DraleLixUnitWrapper unit) {
        return unit.getDqObject().connect2();
    }

    /**
     * Disconnects the unit's object; the outcome arrives as onUnitDisconnected.
     */
    public boolean disconnect(DraleLixUnitWrapper unit) {
        return unit.getDqObject().disconnect2();
    }

    static void logObjects(List<DqObject> objects) {
        for (DqObject obj : objects)
            Logger.debug(TAG, "DQObject: {}", obj);
    }

    static void logValue(DataValue value) {
        Logger.debug(TAG, "Value: {}", value.getText());
    }

    /**
     * A new wrapper is made for every event, so one object reaches the callbacks as different
     * wrapper instances; compare units by serial, not by identity.
     */
    private static DraleLixUnitWrapper wrap(DqObject obj) {
        return new DraleLixUnitWrapper(obj);
    }

    @Override
    public void onStarted() {
        callbacks.onStarted();
    }

    /**
     * Subscribes every property of the object, then reports the connection.
     */
    @Override
    public void onObjectConnected(DqObject dqObject) {
        // The loop walks a copy of the names, so changes to the property map made during the
        // writes do not disturb it.
        for (String name : new ArrayList<>(dqObject.getProperties().keySet())) {
            // A failed subscription is only logged, and the connection is still reported.
            if (!dqObject.writeProperty(name, false))
                Logger.warn(TAG, "Could not subscribe to {} of {}", name, dqObject.getObjectId());
        }
        callbacks.onUnitConnected(wrap(dqObject));
    }

    @Override
    public void onObjectDisconnected(DqObject dqObject) {
        callbacks.onUnitDisconnected(wrap(dqObject));
    }

    @Override
    public void onConnectFailed(DqObject dqObject, DqError error) {
        // A failed connect reaches the callbacks as onAcknowledged together with its error.
        callbacks.onAcknowledged(wrap(dqObject), error);
    }

    @Override
    public void onObjectDiscovered(DqObject dqObject) {
        callbacks.onUnitAvailable(wrap(dqObject));
    }

    @Override
    public void onPropertiesUpdated(DqObject dqObject) {
        Logger.debug(TAG, "Properties of {} updated: {}", dqObject.getObjectId(), dqObject.getProperties().keySet());
    }

    @Override
    public void onProgress(int current, int total) {
        callbacks.onProgress(current, total);
    }

    @Override
    public void onError(Error error) {
        callbacks.onError(error);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void onFatal(DqError error) {
        // Fatal errors go to onMessage, which is not tied to any unit.
        callbacks.onMessage(error);
    }

    @Override
    public void onFailure(DqError error) {
        // Only the numeric code is forwarded; the error's message is dropped.
        callbacks.onStatusCode(error.code);
    }

    @Override
    public void onTimeUpdate(DqObject dqObject, int value, Date date) {
        callbacks.onTimestamp(wrap(dqObject), value, date);
    }

    @Override
    public void onData(DqObject dqObject, byte[] bytes) {
        callbacks.onDataReceived(wrap(dqObject), bytes);
    }

    @Override
    public void onWriteResult(DqObject dqObject, Map<? extends DqProperty, ? extends DataValue> map) {
        Logger.debug(TAG, "Write result for {}: {} values", dqObject.getObjectId(), map.size());
    }

    @Override
    public void onPropertyList(DqObject dqObject, List<Pair<DqProperty, DataValue>> list) {
        List<Pair<String, DataValue>> values = new ArrayList<>(list.size());
        // The property's object id serves as the name; pairs keep the list's order, and duplicates
        // stay as separate pairs.
        for (Pair<DqProperty, DataValue> pair : list)
            values.add(new Pair<>(pair.first.getObjectId(), pair.second));
        callbacks.onValuesReceived(wrap(dqObject), values);
    }

    /**
     * The values are keyed by property name for the message channels and the callbacks.
     */
    @Override
    public void onValues(DqObject dqObject, Map<DqProperty, List<DataValue>> map) {
        // LinkedHashMap keeps the incoming map's order; two properties with the same id collapse
        // into one entry, and the later list wins.
        Map<String, List<DataValue>> values = new LinkedHashMap<>();
        for (Map.Entry<DqProperty, List<DataValue>> entry : map.entrySet())
            values.put(entry.getKey().getObjectId(), entry.getValue());
        // The same map instance goes to every connector and then to the callbacks.
        for (ResponseDispatcher connector : connectors)
            connector.dispatchFrom(values);
        callbacks.onPropertiesLoaded(wrap(dqObject), values);
    }

    @Override
    public void onReadResult(DqObject dqObject, OperationType operationType, Collection<? extends DqProperty> collection) {
        Logger.debug(TAG, "{} result for {}: {} properties", operationType, dqObject.getObjectId(), collection.size());
    }
}
