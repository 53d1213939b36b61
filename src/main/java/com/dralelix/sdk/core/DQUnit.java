package com.dralelix.sdk.core;

import com.dralelix.sdk.util.Logger;

import java.util.LinkedHashSet;
import java.util.Set;

// Physical unit a user is connected to.
public class DQUnit {

    // initialised in the constructor
    String unitId = null;

    DriverModule driverModule;

    HardwareModule hwModule;

    boolean connected = false;

    // initialised with the identity codec
    PacketTransformer codec = null;

    // handles to the raw device employed to perform read/write operations
    Set<UnitHandle> handles = null;

    String objectId = null;

    ProtocolManager protocolManager;

    // default constructor
    private DQUnit() {
        this.codec = new IdentityCodec();
    }

    /**
     * The private constructor sets the identity codec first. Handles keep their insertion order.
     */
    DQUnit(String unitId) {
        this();
        this.unitId = unitId;
        this.handles = new LinkedHashSet<>();
        protocolManager = new ProtocolManager(this);
    }


    /**
     * Returns false when already connected or when there is no hardware module. The connected flag
     * is not changed here; the module sets it.
     */
    boolean connect() {
        if(this.connected) return false;
        Logger.debug("DQUnit", "DQUnit ({}) calling connect on its hw module", this.unitId);
        return this.hwModule != null && this.hwModule.connect(this);
    }

    /**
     * Returns false when not connected or when there is no hardware module. Otherwise it returns
     * the module's result.
     */
    boolean disconnect() {
        if(!this.connected) return false;
        Logger.debug("DQUnit", "DQUnit ({}) calling disconnect on its hw module", this.unitId);
        return this.hwModule != null && this.hwModule.disconnect(this);
    }

    // checks whether the DQUnit has a hw module, a driver module and an object id
    synchronized boolean isReady() {
       return this.hwModule != null && this.driverModule != null && this.objectId != null;
    }


    /**
     * Two units are equal when their unitId values are equal; no other field is compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DQUnit)
            return ((DQUnit)obj).unitId.equals(unitId);
        else
            return false;
    }
}
