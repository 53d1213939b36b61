package com.dralelix.sdk.core;

import com.dralelix.sdk.util.ByteUtils;

public class DQObjectWrapper {
    private DqObject object;
    private AbstractMessage request;
    private StateCallbacks owner;
    private boolean secure;
    private DQUnit unit;

    /**
     * volatile so that reads from other threads see the latest values
     */
    public volatile boolean acknowledged;
    public volatile DqError lastError;

    private DQObjectWrapper() {
        this.acknowledged = false;
        this.lastError = null;
    }

    public DQObjectWrapper(StateCallbacks owner, DQUnit unit, AbstractMessage request, boolean secureLink){
        this();
        this.owner = owner;
        this.secure = secureLink;
        this.unit = unit;
        // the object is looked up once, at construction, from the unit's object id
        this.object = CoreRegistry.MAIN_INSTANCE.getObject(unit.objectId);
        this.request = request;
    }

    public DqObject getObject() {
        return object;
    }

    public AbstractMessage getRequest() {
        return request;
    }

    public StateCallbacks getOwner(){
        return owner;
    }

    /**
     * ready only with an owner, request and a unit that is marked connected
     */
    public boolean isReady() {
        return !((owner == null) || (unit == null) || !unit.connected || (request == null));
    }

    public boolean isSecure() {
        return secure;
    }

    /**
     * needs a non-null owner and request; check isReady() first
     */
    public boolean send() {
        return owner.shouldSend(unit, ByteUtils.toByteArray(request.getPayload()));
    }
}
