/*
 * Registers the SDK's modules in the CoreRegistry singleton. The discoverer is wrapped as a
 * channel keyed by its id, and hardware modules are created by reflection and keyed by their
 * module id, with CoreLogic as their listener. A unit's first raw handle can also be looked up
 * here.
 */
package com.dralelix.sdk.core;

import android.util.Log;

public class ModuleLoader {
    public static final Integer DEFAULT_ID = 1;

    /**
     * DQUnit keeps its handles in a LinkedHashSet, so this returns the handle added first, or null
     * when there are none.
     */
    static UnitHandle firstHandle(DQUnit unit) {
        if(unit.handles.size() > 0)
            return unit.handles.iterator().next();
        else
            return null;
    }

    /**
     * Always returns true. A channel already registered under the same id is replaced.
     */
    static boolean registerDiscoverer(DraleLixMarker discoverer) {
        ChannelBase mod = new HardwareModuleAdapter(CoreLogic.MAIN_INSTANCE, discoverer);
        CoreRegistry.MAIN_INSTANCE.channels.put(mod.getId(), mod);
        return true;
    }

    /**
     * Needs a no-argument constructor. Any exception, including one from getModuleId, makes the
     * method return false without registering anything.
     */
    static boolean registerModule(Class<? extends HardwareModule> modClazz) {
        try {
            HardwareModule mod = modClazz.getDeclaredConstructor().newInstance();

            CoreRegistry sdk = CoreRegistry.MAIN_INSTANCE;
            HardwareModule prevMod = sdk.hwModules.get(mod.getModuleId());
            // A module being replaced under the same id has its listener cleared, so it stops
            // reporting to CoreLogic.
            if(prevMod != null)
                prevMod.setListener(null);

            mod.setListener(CoreLogic.MAIN_INSTANCE);
            // register module in the SDK
            synchronized(sdk) {
                // Only this put is inside the registry lock. The earlier lookup of the previous
                // module is not.
                sdk.hwModules.put(mod.getModuleId(), mod);
            }

            return true;
        } catch(Exception err) {
            return false;
        }
    }

    /**
     * The discoverer is registered first, then the BLE module, and the driver module remap runs last.
     */
    static void loadModules(DraleLixMarker mainSdk) {
        Class moduleClazz = HardwareModuleAdapter.class;
        boolean res = registerDiscoverer(mainSdk);
        Log.d("GINOMANAGER", (res ? "Did Load Discoverer: " : "Could Not Load Discoverer: ")
                + moduleClazz.getCanonicalName());

        moduleClazz = BleHardwareModule.class;
        res = registerModule(moduleClazz);
        Log.d("GINOMANAGER", (res ? "Did Load HardwareModule: " : "Could Not HardwareModule: ")
                + moduleClazz.getCanonicalName());

        remapDriverModule();
    }

    /**
     * Stores the driver module found under key 3 under key 1 as well.
     */
    static void remapDriverModule() {
        CoreRegistry sdk = CoreRegistry.MAIN_INSTANCE;
        DriverModule driverModule = sdk.modules.get(3);
        // Stores whatever key 3 holds under key 1 as well, so both keys refer to the same driver
        // module object.
        sdk.modules.put(1, driverModule);
    }
}
