/*
 * Statement callback whose result is a list of T; no added behaviour.
 */
package com.cybevo.saldeo.sync.provider.optima.util;

import java.util.List;

public abstract class OptimaStatementCallbackList<T> extends OptimaStatementCallback<List<T>> { 
	
}
