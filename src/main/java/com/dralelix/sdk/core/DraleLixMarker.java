package com.dralelix.sdk.core;

/**
 * Marker interface.
 */
interface DraleLixMarker {}
