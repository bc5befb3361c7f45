/*
 * Counts the rows of saldeo_articles in the database named by companyProgramId. When the base
 * class reports filter parameters, the count is narrowed by the base class's where clause and
 * those parameters are bound. Otherwise the whole table is counted.
 */
package com.cybevo.saldeo.sync.provider.mssql.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;
import com.cybevo.saldeo.sync.provider.mssql.util.MssqlModificationCommonStatementCallback;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArticleCountStatement extends MssqlModificationCommonStatementCallback<Integer> {

	/**
	 * The database name goes inside square brackets. The trailing space keeps the table name apart
	 * from the appended " where " clause.
	 */
	private static final String COUNT_QUERY = "select count(*) from [%s].dbo.saldeo_articles ";
	private static final Logger LOG = LoggerFactory.getLogger(ArticleCountStatement.class);
	private String companyProgramId;
	private Connection con;
	
	public ArticleCountStatement(Connection conn, ProviderParameters parameters,String companyProgramId) {
		super(parameters);
		this.con = conn;
		this.companyProgramId = companyProgramId;
	}

	@Override
	protected String getEntryIdColumnName() {
		// The base class uses this id column when it builds the filter clause.
		return "id";
	}

	@Override
	protected Integer callback() throws SQLException, MssqlProviderException {
		if (isParameterSet()) {
			String countQuery = String.format(COUNT_QUERY + " where " + getFilterQueryPart(), companyProgramId);
			LOG.debug("Executing query: [" + countQuery + "], companyProgramId: [" + companyProgramId + "]");

			ps = con.prepareStatement(countQuery);
			// Parameters are bound after prepareStatement and before executeQuery, because binding
			// needs the prepared statement and must be complete before it runs.
			setQueryParameters(ps);// lastid, date
		} else {
			String countQuery = String.format(COUNT_QUERY, companyProgramId);
			LOG.debug("Executing query: [" + countQuery + "], companyProgramId: [" + companyProgramId + "]");
			ps = con.prepareStatement(countQuery);
		}
		resultSet = ps.executeQuery();
		// count(*) without grouping always yields exactly one row, so the return value of next()
		// is not checked before reading column 1.
		resultSet.next();
		return resultSet.getInt(1);
	}

}
