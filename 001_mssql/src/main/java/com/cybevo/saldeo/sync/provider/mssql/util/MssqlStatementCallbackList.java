package com.cybevo.saldeo.sync.provider.mssql.util;

import java.util.List;

/**
 * Class implements list instead of Object.
 *
 * @param <T> - type on the list
 */
public abstract class MssqlStatementCallbackList<T> extends MssqlStatementCallback<List<T>> {
}
