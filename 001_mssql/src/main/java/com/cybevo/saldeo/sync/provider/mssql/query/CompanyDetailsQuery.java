/*
 * Looks up one company by its program id in the companies table and maps the first matching row to
 * a CompanyDetails object. The outer class only forwards the connection to an inner statement
 * class, which uses the enclosing instance's connParam for the database prefix and its
 * companyProgramId for the bound parameter. A missing company is reported as
 * MssqlProviderException rather than a null result.
 */
package com.cybevo.saldeo.sync.provider.mssql.query;

import com.cybevo.saldeo.sync.provider.commons.domain.common.SourceCompanyProgramId;
import com.cybevo.saldeo.sync.provider.commons.domain.company.CompanyDetails;
import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlConnectionParameter;
import com.cybevo.saldeo.sync.provider.mssql.util.MssqlConnectionCallback;
import com.cybevo.saldeo.sync.provider.mssql.util.MssqlStatementCallback;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class reads details of company with given id. 
 */
public final class CompanyDetailsQuery extends MssqlConnectionCallback<CompanyDetails> {
	
	private String companyProgramId;
	
	private static final Logger LOG = LoggerFactory.getLogger(CompanyDetailsQuery.class);
	
	public CompanyDetailsQuery(
		final MssqlConnectionParameter connParam,
		final String companyProgramId) {
		super(connParam);
		this.companyProgramId = companyProgramId;
	}
	
	/**
	 * @return gathered company details
	 * @throws MssqlProviderException
	 */
	@Override
	protected CompanyDetails callback(Connection con) throws MssqlProviderException {
		
		return new CompanyDetailsStatement(companyProgramId, con).execute();
	}

	
	/**
	 * Non-static inner class so it can reach connParam and companyProgramId of the outer query.
	 */
	private final class CompanyDetailsStatement extends MssqlStatementCallback<CompanyDetails> {

		/**
		 * The %s becomes the database prefix from the connection parameters; the id stays a bound
		 * ? parameter rather than being formatted in.
		 */
		private static final String QUERY = "select * from %s.[companies] where company_program_id = ?";
		
		private Connection con;
		
		/**
		 * @param companyProgramId unused, the enclosing query's id is used
		 * @param con
		 */
		public CompanyDetailsStatement(
				final String companyProgramId,
				final Connection con) {
			this.con = con;
		}
		
		/**
		 * @return gathered company details
		 * @throws SQLException in case of invoking query failure
		 * @throws MssqlProviderException if the company does not exist
		 */
		@Override
		protected CompanyDetails callback() throws SQLException, MssqlProviderException {
			
			// The prefix is formatted into the SQL before preparing, since table names cannot be
			// bound as parameters.
			ps = con.prepareStatement(String.format(QUERY, connParam.getSaldeoDbName()));
			
			LOG.debug(
					"Execute query: {}, companyProgramId: {} ", 
					QUERY, companyProgramId);

			ps.setString(1, companyProgramId);
			
			resultSet = ps.executeQuery();
			
			// Only the first row is read; if the id matches several rows the rest are ignored.
			if (resultSet.next()) {
				CompanyDetails apiCompanyDetails = new CompanyDetails();
				
				// The first argument is left null; only the program id from this query is set.
				apiCompanyDetails.setSourceCompanyProgramId(
						SourceCompanyProgramId.newInstance(
								null,
								companyProgramId));
				
				// trimToNull strips surrounding whitespace and turns blank or SQL NULL values into
				// null, e.g. "  ACME " becomes "ACME" and "   " becomes null; the same applies to
				// each column below.
				apiCompanyDetails.setShortName(
						StringUtils.trimToNull(
								resultSet.getString("short_name")));
				
				apiCompanyDetails.setFullname(
						StringUtils.trimToNull(
								resultSet.getString("full_name")));
				
				apiCompanyDetails.setVatNumber(
						StringUtils.trimToNull(
								resultSet.getString("vat_number")));
				
				apiCompanyDetails.setStreet(
						StringUtils.trimToNull(
								resultSet.getString("street")));
				
				apiCompanyDetails.setCity(
						StringUtils.trimToNull(
								resultSet.getString("city")));
				
				apiCompanyDetails.setTelephone(
						StringUtils.trimToNull(
								resultSet.getString("telephone")));

				apiCompanyDetails.setPostcode(
						StringUtils.trimToNull(
								resultSet.getString("postcode")));

				apiCompanyDetails.setEmail(
						StringUtils.trimToNull(
								resultSet.getString("email")));

				return apiCompanyDetails;
			}
			else {
				throw new MssqlProviderException(
						String.format(
								"The company with id %s not exist", 
								companyProgramId));
			}
		}
	}
}
