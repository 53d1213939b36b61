/*
 * Implements SdkMarker without adding any members of its own.
 */
package com.dralelix.sdk.core;

public class NullDeviceListener implements SdkMarker {
}
