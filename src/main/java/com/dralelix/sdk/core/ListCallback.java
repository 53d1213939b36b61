/*
 * Stateless singleton Function that logs a list of DqObject through GinoManager.logObjects and
 * returns its argument unchanged.
 */
package com.dralelix.sdk.core;

import java.util.function.Function;

import java.util.List;

public final class ListCallback implements Function<Object, Object> {
	
	public static final ListCallback INSTANCE = new ListCallback ();
	
	private ListCallback () {}
	
	@Override
	public final Object apply(Object value) {
		// The argument must be a List of DqObject; the cast is unchecked.
		GinoManager.logObjects ((List<DqObject>)value);
		return value;
	}
}
