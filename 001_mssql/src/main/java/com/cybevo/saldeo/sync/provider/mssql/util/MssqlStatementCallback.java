/*
 * Runs a subclass callback that uses the shared ps and resultSet fields, wraps any SQLException
 * into MssqlProviderException, and then closes both fields. Subclasses must assign their statement
 * and result set to these fields for them to be closed.
 */
package com.cybevo.saldeo.sync.provider.mssql.util;

import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for working on MSSQL JDBC connection.
 *
 */
public abstract class MssqlStatementCallback<K> {

	/**
	 * Main statement for selects and modifications.
	 */
	protected PreparedStatement ps = null;

	/**
	 * Result set for holding result of select statements.
	 */
	protected ResultSet resultSet = null;

	private static Logger LOG = LoggerFactory.getLogger(MssqlStatementCallback.class);

	public K execute() throws MssqlProviderException {
		LOG.debug("create jdbc statement");
		try {
			// The callback is expected to fill ps and resultSet, which the finally block closes.
			return callback();
		} catch (SQLException e) {
			LOG.error("Mssql callback SqlException ", e);
			throw new MssqlProviderException(e);
		} finally {
			try {
				if (resultSet != null) {
					// The result set is closed before its statement; a close failure is only
					// logged, not rethrown.
					resultSet.close();
				}
				if (ps != null) {
					ps.close();
				}
				LOG.debug("close jdbc statement");
			} catch (SQLException e) {
				LOG.error("Unable to close prepareStatement or resultSet.", e);
			}
		}
	}

	abstract protected K callback() throws SQLException, MssqlProviderException;

}
