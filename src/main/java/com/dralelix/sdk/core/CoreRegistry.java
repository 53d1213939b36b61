package com.dralelix.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the SDK's channels, hardware modules, driver modules, units and objects.
 */
enum CoreRegistry {   //define the Registry of all the data structures of the SDK
    /**
     * The only instance. The constructor runs once, when the enum is first used, and registers
     * every channel and module.
     */
    MAIN_INSTANCE;

    /**
     * Channels are keyed by their own getId().
     */
    SparseArray<ChannelBase> channels = new SparseArray<>();
    SparseArray<DriverModule> modules  =  new SparseArray<>();
    /**
     * A shallow copy taken in the constructor, holding only the four discoverers.
     */
    SparseArray<ChannelBase> initialChannels;
    SparseArray<HardwareModule> hwModules = new SparseArray<>();

    private Context appContext;
    private Mode mode;
    private String applicationId;
    private String sdkId;
    private String authKey;
    /**
     * Base URL of the configuration server, ending with '/'.
     */
    private String serverUrl = "http://server-api.vendor.example/api/v1/";

    /**
     * Units are keyed by serial, and objects by object id.
     */
    private ConcurrentHashMap <String, DQUnit> units = new ConcurrentHashMap<>();
    private ConcurrentHashMap <String, DqObject> objects = new ConcurrentHashMap<>();

    /**
     * Checks whether the class specified by the given name is available.
     *
     * @param name the name of the class
     * @return true if available, false if not
     */
    private boolean isClassAvailable(String name) {
        // Only ClassNotFoundException gives false. Other loading errors propagate out of the
        // constructor.
        try {
            return (Class.forName(name) != null);
        } catch (ClassNotFoundException exception) {
            return false;
        }

    }

    /**
     * Every discoverer and module reports to CoreLogic.MAIN_INSTANCE.
     */
    CoreRegistry() {
        ChannelBase discoverer0 = new DefaultDiscoverer(CoreLogic.MAIN_INSTANCE);
        ChannelBase discoverer1 = new BleDiscoverer(CoreLogic.MAIN_INSTANCE);
		ChannelBase discoverer2 = new BluetoothDiscoverer(CoreLogic.MAIN_INSTANCE);
        ChannelBase discoverer3 = new MqttDiscoverer(CoreLogic.MAIN_INSTANCE);
        channels.put(discoverer0.getId(), discoverer0);
        channels.put(discoverer1.getId(), discoverer1);
		channels.put(discoverer2.getId(), discoverer2);
        channels.put(discoverer3.getId(), discoverer3);

        // Cloned after all four discoverers are put, so the snapshot holds every one of them.
        initialChannels = channels.clone();

        HardwareModule hwModule0 = new TestHardwareModule();
        HardwareModule hwModule1 = new BluetoothLEHardwareModule();
		HardwareModule hwModule2 = new BluetoothHardwareModule();
        hwModule0.setListener(CoreLogic.MAIN_INSTANCE);
        hwModule1.setListener(CoreLogic.MAIN_INSTANCE);
        hwModule2.setListener(CoreLogic.MAIN_INSTANCE);

        // Hardware module keys 0 to 2 are always present.
        hwModules.put(0, hwModule0); // test data 
        hwModules.put(1, hwModule1); // Bluetooth LE
        hwModules.put(2, hwModule2); // Bluetooth 2.0

        // Key 3 is registered only when both Paho classes load. Otherwise hwModules.get(3) returns
        // null.
        if (isClassAvailable("org.eclipse.paho.android.service.MqttAndroidClient") &&
                isClassAvailable("org.eclipse.paho.client.mqttv3.MqttCallback")) {
            HardwareModule hwModule3 = new MqttHardwareModule();
            hwModule3.setListener(CoreLogic.MAIN_INSTANCE);
            hwModules.put(3, hwModule3);
        }

        DraleLixIODriverModule module0 = new DraleLixIODriverModule(); // the IO driver module
        GprsDeriverModule module1 = new GprsDeriverModule();   // the GPRS driver module
        DraleLixDriverModuleV2 moduleV2 = new DraleLixDriverModuleV2();

        module0.setListener(CoreLogic.MAIN_INSTANCE);
        module1.setListener(CoreLogic.MAIN_INSTANCE);
        moduleV2.setListener(CoreLogic.MAIN_INSTANCE);

        // Modules are keyed by their id. A later put with an equal key replaces the
        // earlier module.
        modules.put(module0.getModuleId(), module0);
        modules.put(module1.getModuleId(), module1);
        modules.put(moduleV2.getModuleId(), moduleV2);
    }

    /**
     * Removes the setting for the given key to the application-specific preferences.
     *
     * @param key the key of the setting
     *
     * @return true if the setting was deleted successfully, false in case of error
     */
    synchronized boolean removeSetting(String key) {
        try {
            Context ctx = CoreRegistry.MAIN_INSTANCE.getContext();
            SharedPreferences sharedPref = ctx.getSharedPreferences(
                    ctx.getPackageName() + "-DraleLixSdk", Context.MODE_PRIVATE);
            return sharedPref.edit().remove(key).commit();
        } catch (ContextUnavailableException exception) {
            return false;
        }
    }

    /**
     * Gets the context.
     *
     * @return the ctx
     */
    Context getContext() throws ContextUnavailableException {
        // Throws until setContext() has been given a non-null context.
        if (appContext != null) {
            return appContext;
        } else {
            throw new ContextUnavailableException();
        }
    }

    /**
     * Gets the SDK running mode.
     * @return the mode
     */
    public Mode getMode() {
        return mode;
    }

    /**
     * The containsKey check and the get run under one lock.
     */
    synchronized DqObject getObject(String unitObjectId) {
        if (!MAIN_INSTANCE.objects.containsKey(unitObjectId))
            return null;
        return MAIN_INSTANCE.objects.get(unitObjectId);
    }

    synchronized  DQUnit getUnit(String serial) {
        return MAIN_INSTANCE.units.get(serial);
    }

    /**
     * Gets the identifier in use: the application identifier in APPLICATION mode, the SDK
     * identifier otherwise.
     *
     * @return the identifier
     */
    public String getSdkId() {
        // When mode is null or not APPLICATION, the SDK id is returned.
        return mode == Mode.APPLICATION ? applicationId : sdkId;
    }

    /**
     * The check and the put are atomic only with respect to the other synchronized methods.
     */
    synchronized DqObject getOrCreateObject(String unitObjectId) {
        DqObject obj = getObject(unitObjectId);
        if (obj == null) {
            obj = new DqObject(unitObjectId);
            MAIN_INSTANCE.objects.put(unitObjectId, obj);
        }
        return obj;
    }

    /**
     * Gets an existing or creates a new DQUnit object.
     *
     * @param serial     the unit's serial
     * @return           the existing or newly created unit
     */
    synchronized DQUnit getOrCreateUnit(String serial) {
        DQUnit unit = getUnit(serial);
        if (unit == null) {
            unit = new DQUnit(serial);
            MAIN_INSTANCE.units.put(serial, unit);
        }
        return unit;
    }

    /**
     * Gets a setting for the specified key from the application-specific preferences.
     *
     * @param key the key of the setting to load
     *
     * @return the setting or <code>null</code> if an error occurs
     */
    synchronized String getSetting(String key) {
        // Null if the key is absent or no context has been set.
        try {
            Context ctx = CoreRegistry.MAIN_INSTANCE.getContext();
            SharedPreferences sharedPref = ctx.getSharedPreferences(
                    ctx.getPackageName() + "-DraleLixSdk", Context.MODE_PRIVATE);
            return sharedPref.getString(key, null);
        } catch (ContextUnavailableException exception) {
            return null;
        }

    }

    /**
     * Removes the Dralelix object.
     *
     * @param unitObjectId the Dralelix object's identifier
     */
    synchronized void removeObject(String unitObjectId) {
        MAIN_INSTANCE.objects.remove(unitObjectId);
    }

    /**
     * Adds the setting for the given key to the application-specific preferences.
     *
     * @param key the key of the setting
     * @param value the value for the setting
     *
     * @return true if the setting was loaded successfully, false in case of error
     */
    synchronized boolean putSetting(String key, String value) {
        try {
            Context ctx = CoreRegistry.MAIN_INSTANCE.getContext();
            SharedPreferences sharedPref = ctx.getSharedPreferences(
                    ctx.getPackageName() + "-DraleLixSdk", Context.MODE_PRIVATE);
            return sharedPref.edit().putString(key, value).commit();
        } catch (ContextUnavailableException exception) {
            return false;
        }

    }

    /**
     * Sets the context.
     * It must be a non-null value.
     *
     * @param ctx the ctx
     */
    void setContext(Context ctx) throws ContextUnavailableException {
        // A null argument throws and keeps the previous context.
        if (ctx == null)
            throw new ContextUnavailableException();
        appContext = ctx;
    }

    /**
     * Sets the running mode.
     * @param mode the mode
     */
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * Sets the application identifier.
     * @param id the application identifier
     */
    public void setApplicationId(String id) {
        applicationId = id;
    }

    /**
     * Sets the SDK identifier.
     * @param id the SDK identifier
     */
    public void setSdkId(String id) {
        sdkId = id;
    }

    /**
     * Gets the auth key the application gave to the SDK.
     * @return the auth key, or null if none was given
     */
    String getAuthKey() {
        return authKey;
    }

    /**
     * Sets the auth key (Base64 text).
     * @param key the auth key
     */
    void setAuthKey(String key) {
        authKey = key;
    }

    /**
     * Gets the base URL of the configuration server.
     * @return the base URL, ending with '/'
     */
    String getServerUrl() {
        return serverUrl;
    }

    /**
     * Sets the base URL of the configuration server.
     * @param url the base URL, ending with '/'
     */
    void setServerUrl(String url) {
        serverUrl = url;
    }
}
