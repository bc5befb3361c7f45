/*
 * Lists every row of the companies table as CompanyInfo pairs of program id and short name. The
 * outer query hands the connection to an inner statement class, which formats the database prefix
 * from connParam into the SQL and walks the whole result set.
 */
package com.cybevo.saldeo.sync.provider.mssql.query;

import com.cybevo.saldeo.sync.provider.commons.domain.company.CompanyInfo;
import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlConnectionParameter;
import com.cybevo.saldeo.sync.provider.mssql.util.MssqlConnectionCallbackList;
import com.cybevo.saldeo.sync.provider.mssql.util.MssqlStatementCallbackList;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class reads list of companies. 
 */
public final class CompanyListQuery extends MssqlConnectionCallbackList<CompanyInfo> {
	
	private static Logger LOG = LoggerFactory.getLogger(CompanyListQuery.class);
	
	/**
	 * @param connParam 
	 */
	public CompanyListQuery(final MssqlConnectionParameter connParam) {
		super(connParam);
	}
	
	@Override
	protected List<CompanyInfo> callback(Connection con) throws MssqlProviderException {
		return new CompanyInfoStatement(con).execute();
	}

	final class CompanyInfoStatement extends MssqlStatementCallbackList<CompanyInfo> {
		private final Connection con;
		
		/**
		 * Has no where clause or ORDER BY, so all companies come back in whatever order the server
		 * returns.
		 */
		private static final String COMPANIES_QUERY = "select company_program_id, short_name from %s.[companies]";

		CompanyInfoStatement(final Connection con) {
			this.con = con;
		}
		
		/**
		 * @return list of companies with ids and shortnames
		 * @throws SQLException in case of invoking query failure
		 */
		@Override
		protected List<CompanyInfo> callback() throws SQLException {
			
			// An empty table yields an empty list, never null.
			List<CompanyInfo> result = new ArrayList<>();
			
			String query = String.format(COMPANIES_QUERY, connParam.getSaldeoDbName());
			
			LOG.debug("Execute query " + query );
			
			// Prepared without parameters, since the only variable part is the prefix already
			// formatted in.
			ps = con.prepareStatement(query);

			resultSet = ps.executeQuery();
			while(resultSet.next()) {
				// Values are taken as stored, without the trimming the company details query
				// applies; a NULL column gives a null field.
				String companyProgramId = resultSet.getString("company_program_id");
				String shortname = resultSet.getString("short_name");
				
				CompanyInfo e = new CompanyInfo(companyProgramId, shortname);
				
				result.add(e);
			}

			return result;
		}
	}
}
