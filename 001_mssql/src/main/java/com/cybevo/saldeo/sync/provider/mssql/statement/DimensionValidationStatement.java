/*
 * Checks that each dimension_code in the company's saldeo_dimensions table uses only one
 * dimension_type. It returns true when no code breaks this rule and false otherwise.
 */
package com.cybevo.saldeo.sync.provider.mssql.statement;

import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;
import com.cybevo.saldeo.sync.provider.mssql.util.MssqlStatementCallback;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimensionValidationStatement extends MssqlStatementCallback<Boolean> {

	/**
	 * Yields one row for each code that has more than one distinct type; for example, a code
	 * stored with two different types produces one row. A valid table yields no rows.
	 */
	private static final String COUNT_QUERY = "select count(distinct(dimension_type)) as num from [%s].dbo.saldeo_dimensions "
			+ "GROUP BY dimension_code HAVING count(distinct(dimension_type)) > 1";

	private static final Logger LOG = LoggerFactory.getLogger(DimensionValidationStatement.class);

	private String companyProgramId;

	private Connection con;

	/**
	 * Constructor for DimensionValidationStatement
	 *
	 * @param con
	 *            - {@link Connection} to database
	 */
	public DimensionValidationStatement(Connection con, String companyProgramId) {

		this.con = con;
		this.companyProgramId = companyProgramId;
	}

	@Override
	protected Boolean callback() throws SQLException, MssqlProviderException {

		String query = String.format(COUNT_QUERY, companyProgramId);

		LOG.debug("Executing query: {}", query);

		ps = con.prepareStatement(query);

		ResultSet resultSet = ps.executeQuery();

		// Any returned row means at least one code is inconsistent, so the result is the negation
		// of next().
		return !resultSet.next();
	}
}
