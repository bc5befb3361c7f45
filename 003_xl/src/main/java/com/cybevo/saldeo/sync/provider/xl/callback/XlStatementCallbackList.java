/*
 * Fixes the statement callback's result type to a List of T.
 */
package com.cybevo.saldeo.sync.provider.xl.callback;

import java.util.List;

public abstract class XlStatementCallbackList<T> extends XlStatementCallback<List<T>> {

}
