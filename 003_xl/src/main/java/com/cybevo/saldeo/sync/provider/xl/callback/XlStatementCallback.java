/*
 * Runs a subclass's callback with a fresh StatementContext and then closes whatever result set and
 * prepared statement the callback stored in it, closing the result set first. A SQLException from
 * the callback is wrapped in XlProviderException. Failures while closing are only logged, so they
 * never replace the callback's result or exception.
 */
package com.cybevo.saldeo.sync.provider.xl.callback;

import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.StatementContext;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public  abstract class  XlStatementCallback<K> {
	
	private static Logger LOG = LoggerFactory.getLogger(XlStatementCallback.class);

	protected abstract K callback(StatementContext statementContext) throws SQLException, XlProviderException;
	
	public K execute () throws XlProviderException {
		// A new context is created for each execute call, so resources never leak from one run
		// into the next.
		StatementContext statementContext = new StatementContext();
		try {
			return callback(statementContext);
		} catch (SQLException e) {
			throw new XlProviderException(e); 
		} finally {
			try {
				// Each resource is checked for null because the callback may fail before it stores
				// a statement or result set.
				if(statementContext.getResultSet() != null){
					statementContext.getResultSet().close();
				}
				if(statementContext.getPreparedStatement() != null){
					statementContext.getPreparedStatement().close();
				}		
			} catch (SQLException e){
				LOG.error("Unable to close prepareStatement or resultSet.", e);
			}
		}
	}

	
}
