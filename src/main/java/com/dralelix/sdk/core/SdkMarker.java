package com.dralelix.sdk.core;

/**
 * Marker interface.
 */
public interface SdkMarker {

}
