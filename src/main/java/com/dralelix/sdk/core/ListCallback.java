package com.dralelix.sdk.core;

import support.common.core.util.Callbacks;

import java.util.List;

public final class ListCallback implements Callbacks.Transform {
	
	public static final ListCallback INSTANCE = new ListCallback ();
	
	private ListCallback () {}
	
	@Override
	public final Object apply(Object value) {
		// Passes the list to GinoManager, then returns the same list object.
		GinoManager.access$800 ((List<DqObject>)value);
		return value;
	}
}
