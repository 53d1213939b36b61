package com.dralelix.sdk.core;

import com.dralelix.sdk.util.ByteUtils;

public class DQObjectWrapper {
    private DqObject unitHandle;
    private AbstractMessage credentials;
    private StateCallbacks owner;
    private boolean secure;
    private DQUnit unit;

    /**
     * volatile so that reads from other threads see the latest values
     */
    public volatile boolean connecting;
    public volatile DqError lastError;

    private DQObjectWrapper() {
        this.connecting = false;
        this.lastError = null;
    }

    public DQObjectWrapper(StateCallbacks owner, DQUnit unit, AbstractMessage credentials, boolean secureLink){
        this();
        this.owner = owner;
        this.secure = secureLink;
        this.unit = unit;
        // the handle is looked up once, at construction, from the unit's object id
        this.unitHandle = CoreRegistry.MAIN_INSTANCE.getObject(unit.objectId);
        this.credentials = credentials;
    }

    public DqObject getUnitHandle() {
        return unitHandle;
    }

    public AbstractMessage getCredentials() {
        return credentials;
    }

    public StateCallbacks getOwner(){
        return owner;
    }

    /**
     * ready only with an owner, credentials and a unit that is marked connected
     */
    public boolean isReady() {
        return !((owner == null) || (unit == null) || !unit.connected || (credentials == null));
    }

    public boolean isSecure() {
        return secure;
    }

    /**
     * needs a non-null owner and credentials; check isReady() first
     */
    public boolean sendUnit() {
        return owner.shouldSend(unit, ByteUtils.toByteArray(credentials.getPayload()));
    }
}
