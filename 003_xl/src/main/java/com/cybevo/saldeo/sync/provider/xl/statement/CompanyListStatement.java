/*
 * Lists the companies found across the active XL databases. The base class passes the database
 * names to afterDatabasesFetched, which hands them to a nested statement. That statement's build
 * yields one SELECT per database name, and its buildEnd yields the trailing ORDER BY. readResults
 * turns each row into a CompanyInfo keyed by the database name rather than by Frm_GidFirma.
 */
package com.cybevo.saldeo.sync.provider.xl.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.company.CompanyInfo;
import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads company list from database.
 * 
 */
public class CompanyListStatement extends AbstractActiveDatabasesListStatement<List<CompanyInfo>> {

	private static final Logger LOG = LoggerFactory.getLogger(CompanyListStatement.class);

	/**
	 * Creates new instance of {@link CompanyListStatement}.
	 * 
	 * @param connection
	 *            jdbc connection, can't be {@code null}
	 * @param connectionParameter
	 *            connection parameters
	 */
	public CompanyListStatement(Connection connection, XlConnectionParameter connectionParameter) {
		super(connection, connectionParameter);
	}

	@Override
	protected List<CompanyInfo> afterDatabasesFetched(List<String> databases) throws SQLException, XlProviderException {
		LOG.debug("Getting company list from active databases: {}", databases);
		// The database list is passed on unchanged, and the nested statement's execute result is
		// returned as it comes.
		return new AllDatabasesCompanyListStatement(connection, connectionParameter, databases).execute();
	}

	private static class AllDatabasesCompanyListStatement extends AbstractUnionAllStatement<List<CompanyInfo>> {

		private static final Logger LOG = LoggerFactory.getLogger(AllDatabasesCompanyListStatement.class);

		/**
		 * For each company id, only the row with the highest Frm_GIDNumer is kept, so a company
		 * with several records yields one row. The first placeholder is a string literal and the
		 * other two are bracketed identifiers, which is why build escapes them differently.
		 */
		private static final String QUERY = "SELECT Frm_GidFirma, Frm_Nazwa1, '%s' as db_name FROM [%s].CDN.Firma WHERE Frm_GIDNumer IN ("
				+ "SELECT MAX(Frm_GIDNumer) FROM [%s].CDN.Firma GROUP BY Frm_GIDFirma)";

		/**
		 * Sorts the combined rows by company id, highest first; the leading space lets it follow a
		 * SELECT directly.
		 */
		private static final String QUERY_ORDER = " ORDER BY Frm_GidFirma DESC";

		public AllDatabasesCompanyListStatement(Connection connection, XlConnectionParameter connectionParameter,
				List<String> databasesName) {
			super(connection, connectionParameter, databasesName);
		}

		@Override
		protected List<CompanyInfo> readResults(ResultSet rs) throws SQLException {
			List<CompanyInfo> companies = new LinkedList<CompanyInfo>();
			while (rs.next()) {
				// The program id is the database name, so companies from different databases stay
				// apart; String.valueOf turns a null db_name into the text "null".
				CompanyInfo companyInfo = new CompanyInfo(String.valueOf(rs.getString("db_name")),
						rs.getString("Frm_Nazwa1"));
				companies.add(companyInfo);

				LOG.debug("Added company: {}, short name: {}", companyInfo.getCompanyProgramId(),
						companyInfo.getShortName());
			}

			LOG.debug("Amount of fetched companies: {}", companies.size());

			return companies;
		}

		@Override
		protected String build(String dbName) {
			// Doubling quotes and closing brackets keeps a name inside its literal and its
			// brackets: a'b]c becomes 'a''b]c' and [a'b]]c]. A null name is formatted as the text
			// null.
			String literalName = dbName == null ? null : dbName.replace("'", "''");
			String bracketedName = dbName == null ? null : dbName.replace("]", "]]");
			String query = String.format(QUERY, literalName, bracketedName, bracketedName);
			LOG.debug("Built company list query for {} = {}", dbName, query);
			return query;
		}

		@Override
		protected String buildEnd() {
			return QUERY_ORDER;
		}
	};

}
