/*
 * Pairs a byte array with a list of IntPair entries, storing both references as given.
 */
package com.dralelix.sdk.core;

import java.util.ArrayList;

class EntryPayload {
    EntryPayload(byte[] data, ArrayList<IntPair> entries) {
        this.data = data;
        this.entries = entries;
    }

    byte[] data;
    ArrayList<IntPair> entries;
}
