/*
 * Enum singleton that holds a listener and a table of DbcDatabase handlers keyed by an int
 * registry id.
 */
package com.dralelix.sdk.core;

import android.util.SparseArray;

import com.dralelix.sdk.core.dbc.DbcDatabase;

public enum SharedDispatcher implements SdkMarker {
	
	SHARED;
	
	private SparseArray<DbcDatabase> handlers = new SparseArray<DbcDatabase>();
	private SdkMarker listener;
	
	public void setListener (SdkMarker target) {
		listener = target;
	}
	
	/**
	 * SparseArray.put replaces any handler already stored under the same rid.
	 */
	public void registerHandler (DbcDatabase handler, int rid) {
		handlers.put(rid, handler);
	}

}
