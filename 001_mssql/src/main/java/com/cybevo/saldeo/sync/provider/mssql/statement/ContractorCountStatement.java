/*
 * Counts the rows of saldeo_contractors in the database named by companyProgramId. When the base
 * class reports filter parameters, the count is narrowed by the base class's where clause and
 * those parameters are bound. Otherwise the whole table is counted. It runs the same steps as the
 * article count, against the contractors table.
 */
package com.cybevo.saldeo.sync.provider.mssql.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlConnectionParameter;
import com.cybevo.saldeo.sync.provider.mssql.util.MssqlModificationCommonStatementCallback;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContractorCountStatement extends MssqlModificationCommonStatementCallback<Integer> {

	/**
	 * The database name goes inside square brackets. The trailing space separates the table name
	 * from the appended " where " clause.
	 */
	private static final String COUNT_QUERY = "select count(*) from [%s].dbo.saldeo_contractors ";
	private static final Logger LOG = LoggerFactory.getLogger(ContractorCountStatement.class);
	private String companyProgramId;
	private Connection con;
	private MssqlConnectionParameter connParam;

	public ContractorCountStatement(Connection conn, MssqlConnectionParameter connParam, ProviderParameters parameters,String companyProgramId) {
		super(parameters);
		this.con = conn;
		this.connParam = connParam;
		this.companyProgramId = companyProgramId;
	}

	@Override
	protected String getEntryIdColumnName() {
		// The base class uses the id column when it builds the filter clause.
		return "id";
	}

	@Override
	protected Integer callback() throws SQLException, MssqlProviderException {
		if (isParameterSet()) {
			String countQuery = String.format(COUNT_QUERY + " where " + getFilterQueryPart(), companyProgramId);
			LOG.debug("Executing query: [" + countQuery + "], companyProgramId: [" + companyProgramId + "]");

			ps = con.prepareStatement(countQuery);
			// Binding happens only on the filtered branch, after prepareStatement and before
			// executeQuery, because only the filtered query has placeholders.
			setQueryParameters(ps);// lastid, date
		} else {
			String countQuery = String.format(COUNT_QUERY, companyProgramId);
			LOG.debug("Executing query: [" + countQuery + "], companyProgramId: [" + companyProgramId + "]");
			ps = con.prepareStatement(countQuery);
		}
		resultSet = ps.executeQuery();
		// count(*) returns a single row even for an empty table, so next() always finds it and the
		// result is 0 or more.
		resultSet.next();
		return resultSet.getInt(1);
	}
}
