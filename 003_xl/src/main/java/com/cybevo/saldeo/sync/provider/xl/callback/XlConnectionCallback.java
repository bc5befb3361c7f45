/*
 * Runs a subclass's callback against a read-only JDBC connection that it opens from the shared
 * connection parameter and closes afterwards. A SQLException raised while opening the connection
 * or setting read-only is rethrown as XlProviderException.
 */
package com.cybevo.saldeo.sync.provider.xl.callback;

import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class XlConnectionCallback<K> {

	protected XlConnectionParameter connectionParameter; 
	private static final Logger LOG = LoggerFactory.getLogger(XlConnectionCallback.class);
	
	public XlConnectionCallback(final XlConnectionParameter connectionParameter) {
		this.connectionParameter = connectionParameter;
	}
	/**
	 * Subclasses must not close the connection they receive; execute closes it after the callback
	 * returns.
	 */
	protected abstract K callback(Connection connection) throws XlProviderException;
	
	public K execute() throws XlProviderException {
		Connection con = null;
		try {
			con = getConnection();
			LOG.debug("create jdbc connection for " + connectionParameter.getConnectionUrl());
			// Applied before the callback runs, so every subclass query runs on a connection
			// marked read-only.
			con.setReadOnly(true);
			return callback(con);
		} catch (SQLException e) {
			throw new XlProviderException("Unable to create jdbc connection. Unable to get provider version ", e);
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					// An exception thrown from this finally block replaces both the callback's
					// return value and any exception already propagating.
					throw new XlProviderException(
						"Unable to close jdbc connection", e);
				}
			}
		}
	}

	/**
	 * Opens a new connection from DriverManager on each execute call; there is no pooling or
	 * reuse.
	 */
	protected Connection getConnection() throws SQLException {
        return DriverManager.getConnection(connectionParameter.getConnectionUrl(),
            connectionParameter.getUser(), connectionParameter.getPassword());
    }

}
