/*
 * Connection callback specialised for callbacks that return a list of T; it adds no behaviour of
 * its own.
 */
package com.cybevo.saldeo.sync.provider.optima.util;

import com.cybevo.saldeo.sync.provider.optima.model.OptimaConnectionParameter;

import java.util.List;

public abstract class OptimaConnectionCallbackList<T> extends OptimaConnectionCallback<List<T>>{ 
	public OptimaConnectionCallbackList(OptimaConnectionParameter connParam){
		super(connParam); 
	}
}
