/*
 * Opens a JDBC connection through DriverManager, passes it to a subclass callback and always
 * closes it. With Windows authentication the URL alone is used; otherwise the user and password
 * are also passed. The connection is read-only unless a subclass overrides isReadOnly().
 */
package com.cybevo.saldeo.sync.provider.mssql.util;

import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlConnectionParameter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for creating MSSQL connection.
 *
 */
public abstract class MssqlConnectionCallback<K> {
	protected MssqlConnectionParameter connParam;
	private static Logger LOG = LoggerFactory.getLogger(MssqlConnectionCallback.class);

	public MssqlConnectionCallback(MssqlConnectionParameter connParam) {
		this.connParam = connParam;
	}

	public K execute() throws MssqlProviderException {
		Connection con = null;
		try {
			if (connParam.isUseWindowsAuthentication()) {
				con = DriverManager.getConnection(connParam.getConnectionUrl());
			} else {
				con = DriverManager.getConnection(connParam.getConnectionUrl(), connParam.getUser(),
						connParam.getPassword());
			}
			// Any SQLException from connecting or from setReadOnly ends up in the catch below and
			// is rethrown as MssqlProviderException.
			LOG.debug("create jdbc connection for " + connParam.getConnectionUrl());
			if (isReadOnly()) {
				con.setReadOnly(true);
			}

			// The finally block still closes the connection after the callback returns or throws.
			return callback(con);
		} catch (SQLException e) {
			LOG.error("Unable to create jdbc connection.", e);
			throw new MssqlProviderException("Unable to create jdbc connection.", e);
		} finally {
			if (con != null) {
				try {
					con.close();
					LOG.debug("close jdbc connection for " + connParam.getConnectionUrl());
				} catch (SQLException e) {
					LOG.error("Unable to close jdbc connection.", e);
					// Throwing from finally replaces the callback's return value or any exception
					// already in flight.
					throw new MssqlProviderException("Unable to close jdbc connection", e);
				}
			}
		}
	}

	/**
	 * Check if callback is using connection as read-only.
	 */
	protected boolean isReadOnly() {
		// Subclasses that write must override this to return false.
		return true;
	}

	abstract protected K callback(Connection connection) throws MssqlProviderException;
}
