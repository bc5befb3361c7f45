package com.cybevo.saldeo.sync.provider.mssql.util;

import com.cybevo.saldeo.sync.provider.mssql.model.MssqlConnectionParameter;

import java.util.List;

/**
 * Class implements list instead of Object.
 *
 * @param <T> - type on the list
 */
public abstract class MssqlConnectionCallbackList<T> extends MssqlConnectionCallback<List<T>> {
	/**
	 * Fixes the result type to a list; everything else is inherited unchanged.
	 */
	public MssqlConnectionCallbackList(MssqlConnectionParameter connParam) {
		super(connParam);
	}
}
