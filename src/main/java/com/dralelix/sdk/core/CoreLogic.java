/*
 * Acts as the single event hub linking discovery, module selection, connection state and incoming
 * data for every DQUnit and its DqObject. Discovery runs through onDeviceFound, then
 * onRequestResult, which picks the unit's hardware and driver modules and registers this instance
 * as their listener, then onObjectReady once the object's info arrives. Callbacks that take a
 * HardwareModule only check the unit and forward to its driver module. Callbacks that take a
 * DriverModule update unit and object state and notify DQManager. Object listeners are called on a
 * private HandlerThread, while DQManager is called directly on the reporting thread.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import java.util.function.Consumer;
import com.dralelix.sdk.util.Logger;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An enum with one constant gives a single process-wide instance; its constructor, and with it the
 * handler thread, runs once when the enum is first used.
 */
enum CoreLogic implements DeviceListener, StateCallbacks, DriverListener, ObjectRequestListener {
    MAIN_INSTANCE;

    /**
     * The one thread that runs every ObjectCallback posted by postToListener, so those callbacks
     * run in posting order and off the thread that reported the event.
     */
    private HandlerThread handlerThread = new HandlerThread("com.dralelix.sdk.core.CoreLogic.mHandlerThread");
    private Handler handler;

    CoreLogic(){
        // The thread must be started before the Handler is built, because
        // HandlerThread.getLooper() returns null for a thread that has not started.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Does nothing when the object has no listener at the time of the call; otherwise it queues
     * the action, which reads o.listener again when it runs on handlerThread.
     */
    private void postToListener(DqObject o, Consumer<ObjectCallback> action){
        if(o.listener==null) return;
        handler.post(() -> action.accept(o.listener));
    }

    /**
     * Reports to DQManager that {@code packetLen} bytes were received from {@code unit},
     * if the DQObject of the unit is connected.
     *
     * @param unit
     * @param packetLen
     */
    void recordTraffic(DQUnit unit, int packetLen){
        DqObject obj = CoreRegistry.MAIN_INSTANCE.getObject(unit.objectId);
        if(obj!=null && obj.connected){
            DQManager.MAIN_INSTANCE.dispatchTimeUpdate(obj, packetLen, new Date());
        }
    }

    @Override public void onError(Error error){
        DQManager.MAIN_INSTANCE.reportError(error);
    }

    /**
     * Driver-side end of a unit's link: clears the unit's flag, lets the object recompute its own
     * state, and notifies only on a real CONNECTED to DISCONNECTED change of the object.
     */
    @Override public void onFinished(DriverModule provider, DQUnit unit) {
        if (unit == null) {
            Logger.error(TAG, "Received onDQUnitDisonnected() for a null dralelixUnit");
            return;
        }
        // Cleared before the object lookup, so the unit is marked disconnected even when its
        // object is missing or not configured.
        unit.connected = false;

        DqObject obj = CoreRegistry.MAIN_INSTANCE.getObject(unit.objectId);

        if (obj == null || !obj.isConfigured()) {
            Logger.error(TAG, "Received onDisconnection() for a dralelixUnit referring to null or not ready DQObject: {}", obj);
            return;
        }

        // Read before onUnitStatusChanged, which may update obj.connected; comparing before and
        // after means an object that stays connected, or never was, produces no disconnect event.
        boolean wasConnected = obj.connected;

        obj.onUnitStatusChanged(unit);

        if (wasConnected && !obj.connected) { //CONNECTED -> DISCONNECTED
            DQManager.MAIN_INSTANCE.dispatchObjectDisconnected(obj);
            postToListener(obj, ObjectCallback::onDisconnected);
        }
    }

    /**
     * Unlike onError(Error), this logs the message and goes to dispatchError rather than
     * reportError.
     */
    @Override public void onFailure(DqError error) {
        Logger.error(CoreLogic.TAG, error.message);
        DQManager.MAIN_INSTANCE.dispatchError(error);
    }

    /**
     * Driver-side report that a unit is up: marks it connected, then announces either the object's
     * first connection or, if the object was already connected, a properties update.
     */
    @Override public void onStateChanged(DriverModule provider, DQUnit unit) {
        if (unit == null) {
            Logger.error(TAG, "Received onDQUnitConnected() for a null dralelixUnit");
            return;
        }

        DqObject obj = CoreRegistry.MAIN_INSTANCE.getObject(unit.objectId);

        // Set even when the unit's object is unknown or unconfigured; such units are then asked to
        // disconnect below.
        unit.connected = true;

        if (obj == null || !obj.isConfigured()) {
            Logger.error(TAG, "Received onConnection() for a dralelixUnit referring to null or not ready DQObject: {}, will autodisconnect", obj);

            // A unit whose object is missing or not ready is not kept connected; a failed
            // disconnect request is only logged.
            if (!unit.disconnect())
                Logger.error(TAG, "could not autodisconnect!", obj);

            return;
        }

        // Captured before onUnitStatusChanged so that a state change on an object that was already
        // connected is reported as a properties update, not as a new connection.
        boolean wasConnected = obj.connected;

        obj.onUnitStatusChanged(unit);

        if (!wasConnected) { // was not connected before
            DQManager.MAIN_INSTANCE.dispatchObjectConnected(obj);
            postToListener(obj, ObjectCallback::onConnected);

        } else { // already connected
            DQManager.MAIN_INSTANCE.dispatchPropertiesUpdated(obj);
            postToListener(obj, ObjectCallback::onPropertiesUpdated);
        }
    }

    @Override public void onProgress(int current, int total) {
        DQManager.MAIN_INSTANCE.reportStatus(current, total);
    }

    @Override public void onReset() {
        DQManager.MAIN_INSTANCE.reset();
    }

    /**
     * Forwards a hardware link-up to the unit's driver module; null or not-ready units are logged
     * and dropped, so the driver does not see them.
     */
    @Override public void onConnected(HardwareModule provider, DQUnit unit) {

        if (unit == null || !unit.isReady()) {
            Logger.error(TAG, "Received onConnection() for a null or not ready DQUnit: {}", unit);
            return;
        }

        unit.driverModule.onConnected(unit);
    }

    /**
     * Same guard as onConnected: only a ready unit's driver module is told about the hardware
     * disconnect.
     */
    @Override public void onDisconnected(HardwareModule provider, DQUnit unit) {

        if (unit == null || !unit.isReady()) {
            Logger.error(TAG, "Received onDisconnection() for a null or not ready DQUnit: {}", unit);
            return;
        }

        unit.driverModule.onDisconnected(unit);
    }

    /**
     * Receives the property list a driver produced for a unit and attaches both to the object
     * found by unit.objectId, which onRequestResult assigns.
     */
    @Override public void onItems(DriverModule provider, DQUnit unit, List<DqProperty> items) {

        DqObject obj = CoreRegistry.MAIN_INSTANCE.getObject(unit.objectId);

        if (obj == null) {
            Logger.error(TAG, "Received properties for unregistered object ({})", unit.objectId);
            return; // DQObject not found, ignore
        }

        if (items == null) {
            Logger.error(TAG, "Trying to register a null list of  DQProperties for DQObject (Name: {} , id:{})", obj.getName(), obj.getObjectId());
            return;
        }

        obj.addUnit(unit, items);

        // If the object is already connected, the newly added unit is connected straight away to
        // join it; otherwise listeners only learn that the property set changed. A failed connect
        // request is logged, not retried.
        if (obj.connected) {
            if (!unit.connect())
                Logger.verbose(TAG, "Connect request to unit {} failed", unit.unitId);
        } else {
            DQManager.MAIN_INSTANCE.dispatchPropertiesUpdated(obj);
            postToListener(obj, ObjectCallback::onPropertiesUpdated);
        }

        // Logging only; the configured state does not affect which branch above ran.
        if (obj.isConfigured()) {
            Logger.debug(TAG, "DQObject ({}) received new properties", unit.objectId);
        } else {
            Logger.debug(TAG, "DQObject ({}) ) received properties but it is not yet ready", unit.objectId);
        }
    }

    private static final String TAG = "CoreLogic";

    /**
     * Called when a unit is discovered: records its handle and schedules
     * a request for the unit info.
     */
    @Override public void onDeviceFound(String serial, UnitHandle handle) {
        Logger.debug(TAG, "DQUnit discovered (serial: {} , HW ID: {})", serial, handle);

        // if there is no unit for the given id, create it
        DQUnit unit = CoreRegistry.MAIN_INSTANCE.getOrCreateUnit(serial);
        // A unit found again through another handle keeps its earlier handles, and this one is
        // added alongside them.
        unit.handles.add(handle);

        // The request is keyed by serial, the same key onRequestResult uses to find this unit
        // again.
        RefreshScheduler.MAIN_INSTANCE.scheduleRequest(serial);
    }

    /**
     * Called with the info received for a discovered unit: the id of the DQObject
     * it belongs to and the modules to use for it.
     *
     * @param serial serial of the DQUnit
     * @param objectId id of the DQObject
     * @param hwModuleIds  HardwareModule ids to choose from for communication
     * @param driverModuleIds   DriverModule ids for packets handling, the first one is used
     */
    @Override public synchronized void onRequestResult(String serial, String objectId,
                                                       List<Integer> hwModuleIds,
                                                       List<Integer> driverModuleIds) {

        // synchronized shares the enum's monitor with onObjectReady, so module setup for a unit
        // and object-ready dispatch never interleave.
        Logger.debug(TAG, "DQUnit info received (serial: {} , DQObject ID: {})", serial, objectId);

        final DQUnit unit = CoreRegistry.MAIN_INSTANCE.getUnit(serial);

        if (unit == null) {
            Logger.error(TAG, "Received info for nonexistant DQUnit ({})", serial);
            return;
        }

        // Stored before any module checks, so the unit stays linked to its object even when the
        // method returns early for lack of modules.
        unit.objectId = objectId;

        // no preferred is found yet
        HardwareModule preferredHardware = null;

        // Null or empty lists end setup here; the unit then has an objectId but no hardware or
        // driver module assigned by this call.
        if (hwModuleIds == null || driverModuleIds == null ||
                hwModuleIds.size() == 0 || driverModuleIds.size() == 0) {
            Logger.info(TAG, "No suitable HW/DRV module found for DQUnit {} (Obj ID: {})", serial, objectId);
            return;
        }

        // Takes the first id, in list order, whose module is registered, available and has enabled
        // link info. For example, with ids [4, 7] and module 4 unavailable, module 7 is chosen and
        // any later ids are not examined.
        for (Integer hwModuleId : hwModuleIds) {
            HardwareModule hwModule = CoreRegistry.MAIN_INSTANCE.hwModules.get(hwModuleId);
            if (hwModule == null) {
                Logger.info(TAG, "HwModule with id '{}' was specified by server, but there is no HardwareModule with this id", hwModuleId);
            } else if (!hwModule.isAvailable()) {
                Logger.info(TAG, "HardwareModule {} (id '{}') was specified by server but it is not available, discarding it", hwModule.getClass().getName(), hwModuleId);
            } else if (hwModule.getLinkInfo() == null || !hwModule.getLinkInfo().enabled) {
                Logger.info(TAG, "HardwareModule {} (id '{}') was specified by server and is available but user explicitly disabled it, discarding it", hwModule.getClass().getName(), hwModuleId);
            } else {
                Logger.info(TAG, "HardwareModule {}  (id '{}') was specified by server and it is available, chosing it as preferred", hwModule.getClass().getName(), hwModuleId);
                preferredHardware = hwModule;
                break;
            }
        }

        if (preferredHardware == null) {
            Logger.error(TAG, "No preferred hardware module found for DQUnit ({})", serial);
            return;
        }

        unit.hwModule = preferredHardware;
        preferredHardware.setListener(this);

        // Only the first driver id is used; unlike the hardware list, later driver ids are not
        // tried when that module is not registered.
        DriverModule preferredDriverModule = CoreRegistry.MAIN_INSTANCE.modules.get(driverModuleIds.get(0));

        if (preferredDriverModule == null) {
            Logger.error(TAG, "No preferred driver module found for DQUnit ({})", serial);
            return;
        }

        unit.driverModule = preferredDriverModule;
        preferredDriverModule.setListener(this);

        // retrieve (or create) the DQObject with the received id
        DqObject obj = CoreRegistry.MAIN_INSTANCE.getOrCreateObject(objectId);

        // The object is created in the registry before the driver hears of the unit, so lookups by
        // unit.objectId in any driver callback that follows can find it.
        unit.driverModule.onUnitAvailable(unit);

        // An unconfigured object first needs its info and is announced later from onObjectReady;
        // an object that is already configured is announced at once.
        if (!obj.isConfigured()) {
            // not yet configured, request obj info
            RefreshScheduler.MAIN_INSTANCE.requestObjectInfo(objectId);
        } else {
            // already configured
            DQManager.MAIN_INSTANCE.dispatchObjectDiscovered(obj);
        }
    }

    /**
     * Called when the object information has been received.
     *
     * @param object The DQObject that has just received info
     */
    @Override public synchronized void onObjectReady(DqObject object) {
        Logger.debug(TAG, "DQObject info received (id: {}, name: {}, lat: {}, lon: {})", object.getObjectId(), object.getName(), object.getLatitude(), object.getLongitude());
        // Dispatches the instance held in the registry under the same id rather than the argument,
        // and only when one is registered.
        DqObject obj = CoreRegistry.MAIN_INSTANCE.getObject(object.getObjectId());
        if (obj != null) {
            DQManager.MAIN_INSTANCE.dispatchObjectDiscovered(obj);
        } else {
            Logger.warn(TAG, "Received info for nonexistant DQObject ({})", object.getObjectId());
        }
    }

    /**
     * Sends through the unit's chosen hardware module and returns that module's result for the
     * send.
     */
    @Override public boolean shouldSend(DQUnit unit, byte[] buffer) {
        return unit.hwModule.send(unit, buffer);
    }

    @Override public void onDataReceived(HardwareModule provider, DQUnit unit, byte[] buffer) {
        if (unit == null || !unit.isReady()) {
            Logger.warn(TAG, "Received onDataReceived() for a null or not ready DQUnit: {}", unit);
            return;
        }

        // The driver parses the buffer before traffic is counted; the count is the raw buffer
        // length, so a 20-byte buffer records 20.
        unit.driverModule.onData(unit, buffer);
        recordTraffic(unit, buffer.length);
    }

    @Override public void onValues(DqObject obj, List<Pair<DqProperty, DataValue>> values) {
        obj.onPropertyUpdates(values);
    }

    /**
     * Every received value's text is logged at debug level before the whole map goes to the object
     * in one call.
     */
    @Override public void onValueMap(DqObject obj, Map<DqProperty, List<DataValue>> receivedProperties) {
        for (DqProperty key : receivedProperties.keySet()) {
            for (DataValue value : receivedProperties.get(key)) {
                Logger.debug(CoreLogic.TAG, value.getText());
            }
        }
        obj.onPropertyValuesReceived(receivedProperties);
    }

    @Override public void onRawData(DqObject obj, byte[] bytes) {
        obj.onDataReceived(bytes);
    }

    /**
     * Any hardware error disconnects the unit. Only bonding errors are also passed to the object
     * and dispatched as a failed connect, and a bonding error whose object is unknown stops after
     * logging.
     */
    @Override public void onError(HardwareModule provider, DQUnit unit, DqError error) {
        if (unit == null || !unit.isReady()) {
            Logger.error(TAG, "Received onHardwareError() (Error: {}) for a null or not ready DQUnit: ", error.message, unit);
            return;
        }

        Logger.error(TAG, "HardwareModule {} threw an error communicating with unit {}: {}", provider.getClass().getName(), unit.unitId, error.message);
        unit.disconnect();

        if (error.isBondingError()) {
            DqObject obj = CoreRegistry.MAIN_INSTANCE.getObject(unit.objectId);
            if (obj == null) {
                Logger.error(TAG, "Received a bonding error for a dralelixUnit referring to null DQObject ({})", unit.objectId);
                return;
            }
            obj.onUnitError(unit, error);
            DQManager.MAIN_INSTANCE.dispatchConnectFailed(obj, error);
        }
    }

    @Override public void onAborted(DqObject obj, AbstractMessage request, DqError error) {
        obj.onRequestResult(request, error);
    }

    @Override public void onRejected(DriverModule provider, DQUnit unit, DqError error) {
        Logger.error(TAG, error.message);
    }

    @Override public void onRead(DqObject obj, AbstractMessage request) {
        obj.onRequest(request);
    }

    /**
     * Only code 1 is handled: the object is looked up before removal so that the removed instance
     * can still be released, then a fatal error with code 1 and a message naming the id goes to
     * DQManager. All other codes are only logged.
     */
    @Override public void onRequestError(String id, DqError error) {

        switch (error.code) {
            case 1:
                Logger.debug(TAG, error.message);
                DqObject removed = CoreRegistry.MAIN_INSTANCE.getObject(id);
                CoreRegistry.MAIN_INSTANCE.removeObject(id);
                if (removed != null)
                    removed.release();

                DqError err = new DqError(1, "Requesting info for object " + id);
                DQManager.MAIN_INSTANCE.dispatchFatal(err);
                break;

            default:
                Logger.warn(TAG, "Unhandled error: {} (code {})", error.message, error.code);
                break;
        }
    }
}
