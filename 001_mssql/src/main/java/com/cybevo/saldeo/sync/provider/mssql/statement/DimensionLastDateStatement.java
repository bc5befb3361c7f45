/*
 * Returns the newest last_update value in the company's saldeo_dimensions table as text. The value
 * serves as the actual date that the dimension statements use when the parameters carry no last
 * update date.
 */
package com.cybevo.saldeo.sync.provider.mssql.statement;

import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;
import com.cybevo.saldeo.sync.provider.mssql.util.MssqlStatementCallback;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimensionLastDateStatement extends MssqlStatementCallback<String> {

	private static final Logger LOG = LoggerFactory.getLogger(DimensionLastDateStatement.class);

	private String companyProgramId;

	private Connection con;

	/**
	 * The only argument is the company database name.
	 */
	private static final String QUERY = "SELECT max(last_update) FROM [%s].dbo.saldeo_dimensions";

	/**
	 * Constructor.
	 *
	 * @param conn
	 *            db connection
	 */

	public DimensionLastDateStatement(Connection conn, String companyProgramId) {
		this.con = conn;
		this.companyProgramId = companyProgramId;
	}

	@Override
	protected String callback() throws SQLException, MssqlProviderException {

		String query = String.format(QUERY, companyProgramId);
		LOG.debug("Executing query: [" + query + "], companyProgramId : [" + companyProgramId + "]");

		ps = con.prepareStatement(query);

		ResultSet resultSet = ps.executeQuery();

		// MAX always returns one row; on an empty table its value is SQL NULL, and getString then
		// returns null.
		resultSet.next();

		return resultSet.getString(1);
	}

}
