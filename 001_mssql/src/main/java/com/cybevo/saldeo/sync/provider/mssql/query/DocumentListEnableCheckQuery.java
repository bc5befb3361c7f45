/*
 * Reports whether document listing is enabled for a company by reading the document_list_enable
 * column of the companies configuration table. A NO operation status answers false without
 * querying; otherwise an inner statement, which shares the outer query's connParam and company id,
 * reads the flag from the first matching row.
 */
package com.cybevo.saldeo.sync.provider.mssql.query;

import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlConnectionParameter;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlProviderOperationSupportOperationStatus;
import com.cybevo.saldeo.sync.provider.mssql.util.CompaniesConfigurationStatementCallback;
import com.cybevo.saldeo.sync.provider.mssql.util.MssqlConnectionCallback;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentListEnableCheckQuery extends MssqlConnectionCallback<Boolean> {
	public static final Logger LOG =
			LoggerFactory.getLogger(DocumentListEnableCheckQuery.class);
	
	private String companyProgramId;
	
	/**
	 * Only NO short-circuits to false; UNKNOWN still queries the table.
	 */
	private MssqlProviderOperationSupportOperationStatus status;

	public DocumentListEnableCheckQuery(
			final MssqlConnectionParameter connParam,
			final MssqlProviderOperationSupportOperationStatus status,
			final String companyProgramId) {
		super(connParam);
		this.status = status;
		this.companyProgramId = companyProgramId;
	}

	@Override
	protected Boolean callback(Connection con) throws MssqlProviderException {
		if (status.isNo()) {
			return Boolean.FALSE;
		}
		return new DocumentListEnableCheckStatement(con).execute();
	}
	
	private class DocumentListEnableCheckStatement extends CompaniesConfigurationStatementCallback<Boolean> {

		/**
		 * Both %s are formatted in: the database prefix and COMPANIES_CONFIGURATION_TABLE from
		 * CompaniesConfigurationStatementCallback; the company id stays a bound parameter.
		 */
		private static final String QUERY = "select document_list_enable from %s.%s where company_program_id=?";
		
		private final Connection connection;
				
		public DocumentListEnableCheckStatement(final Connection connection) {
			this.connection = connection;
		}

		@Override
		protected Boolean callback() throws SQLException, MssqlProviderException {
			// The prefix and table name are formatted in before preparing, because identifiers
			// cannot be bound as parameters.
			String query = String.format(QUERY, connParam.getSaldeoDbName(), COMPANIES_CONFIGURATION_TABLE);
			LOG.debug("Invoking query: {}", query);
			ps = connection.prepareStatement(query);

			ps.setString(1, companyProgramId);
			
			resultSet = ps.executeQuery();
			
			// A company with no configuration row counts as disabled; with a row, getBoolean also
			// gives false for a SQL NULL column, so only a stored true enables listing.
			if (resultSet.next()) {
				return resultSet.getBoolean(1);
			}
			return false;
		}
	}
}
