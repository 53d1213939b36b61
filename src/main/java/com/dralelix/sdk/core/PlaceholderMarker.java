/*
 * An empty package-private class with no members or behaviour.
 */
package com.dralelix.sdk.core;

class PlaceholderMarker {}
