/*
 * Fixes the connection callback's result type to a List of T; the class adds no behavior of its
 * own.
 */
package com.cybevo.saldeo.sync.provider.xl.callback;

import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;

import java.util.List;

public abstract class XlConnectionCallbackList<T> extends XlConnectionCallback<List<T>>{

	public XlConnectionCallbackList(final XlConnectionParameter connectionParameter) {
		super(connectionParameter);
	}

}
