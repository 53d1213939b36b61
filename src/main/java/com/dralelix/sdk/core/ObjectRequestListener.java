package com.dralelix.sdk.core;

import java.util.List;

/**
 * Answers of the configuration server, as RefreshScheduler reports them.
 */
interface ObjectRequestListener {

    /**
     * The unit with the given serial belongs to the object objectId and is served by the given
     * hardware modules (keys of CoreRegistry.hwModules) and driver modules (keys of
     * CoreRegistry.modules).
     */
    void onRequestResult(String serial, String objectId, List<Integer> hwModuleIds, List<Integer> driverModuleIds);

    /**
     * The object's information has been received and stored in the object.
     */
    void onObjectReady(DqObject obj);

    /**
     * A request for the unit serial or the object id failed.
     */
    void onRequestError(String id, DqError error);
}
