/*
 * Reads one page of contractors from the company database's saldeo_contractors table, ordered by
 * id and limited to the fetch size, with the base class's filter clause added when parameters are
 * set. Each row becomes a Contractor kept in a map keyed by its id, and any column outside the
 * common list is copied into a per-contractor map of program parameters. A second query then loads
 * bank accounts for the collected ids and attaches at most one account to each contractor. The
 * result carries the newest modification date and the highest id seen as the position for the next
 * page, or keeps the incoming values when the page is empty.
 */
package com.cybevo.saldeo.sync.provider.mssql.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProgramParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.contractor.BankAccount;
import com.cybevo.saldeo.sync.provider.commons.domain.contractor.Contractor;
import com.cybevo.saldeo.sync.provider.commons.domain.contractor.ProviderParametersWithContractors;
import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;
import com.cybevo.saldeo.sync.provider.mssql.util.MssqlModificationCommonStatementCallback;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The statement and result set live in the inherited ps and resultSet fields, which callback
 * reuses for both of its queries.
 */
public class ContractorListStatement extends MssqlModificationCommonStatementCallback<ProviderParametersWithContractors> {

	/**
	 * SQL query.
	 */
	private static final String QUERY = "SELECT Top %d * from [%s].dbo.saldeo_contractors %s order by %s asc";

	/**
	 * Common column names.
	 */
	private static final List<String> COLUMN_NAMES_COMMON = Arrays.asList("contractor_full_name", "contractor_email",
			"contractor_short_name", "contractor_vat_number", "contractor_telephone", "contractor_street",
			"contractor_city", "contractor_postcode", "contractor_country_iso3166a2", "contractor_customer",
			"contractor_supplier", "contractor_program_id", "id", "last_update");

	/** Logger. */
	public static final Logger LOG = LoggerFactory.getLogger(ContractorListStatement.class);

	/** Bank accounts query. */
	private static final String BANK_ACCOUNT_QUERY = "select * from [%s].dbo.saldeo_contractor_bank_accounts where contractor_bank_accounts_id in (%s)";

	/** Max fetch results. */
	private int maxResults;

	/** Company program id. */
	private String companyProgramId;

	/** DB Connection. */
	private Connection connection;

	/**
	 * Constructor.
	 *
	 * @param con
	 *            - db connection
	 * @param companyProgramId
	 *            - company program id (database name)
	 * @param parameters
	 *            - application parameters
	 * @param fetchSize
	 *            - fetch results limit
	 */
	public ContractorListStatement(Connection con, String companyProgramId, ProviderParameters parameters,
			int fetchSize) {
		super(parameters);
		connection = con;
		maxResults = fetchSize;
		this.companyProgramId = companyProgramId;
	}

	@Override
	protected String getEntryIdColumnName() {
		// The id column drives the ordering, the map key and the lastId value returned for the
		// next page.
		return "id";
	}

	/**
	 * MSSQL parameters class for contractor. Program parameters are inserted to
	 * Map.
	 */
	public class MssqlContractorProgramParameter extends HashMap<String, String> implements ProgramParameters {
		// Empty -- Map methods are enough.
	}

	@Override
	protected ProviderParametersWithContractors callback() throws SQLException, MssqlProviderException {

		final ProviderParametersWithContractors result = new ProviderParametersWithContractors();

		// The where clause is added only when isParameterSet reports a filter; otherwise the third
		// slot is empty and the whole table is paged by id.
		String query = String.format(QUERY, maxResults, companyProgramId,
				isParameterSet() ? " where " + getFilterQueryPart() : "", getEntryIdColumnName());
		LOG.debug("Executing query: {}", query);
		if (parameters != null) {
			LOG.debug("Parameter's filtering: lastId={}; lastUpdate={}", StringUtils.trimToEmpty(parameters.getLastId()),
					StringUtils.trimToEmpty(parameters.getLastUpdate()));
		}
		ps = connection.prepareStatement(query);
		// Values are bound after the statement is prepared from the final query text and before it
		// is executed.
		setQueryParameters(ps);

		// Last update date and id of the whole list are gathered during
		// processing of all rows.
		Date lastUpdate = null;
		String lastId = null;
		resultSet = ps.executeQuery();

		// Get column names.
		ResultSetMetaData metaData = resultSet.getMetaData();
		// Column numbers in JDBC metadata start at 1, so the loop runs from 1 to the column count
		// inclusive.
		final List<String> programParametersColumns = new ArrayList<>(metaData.getColumnCount());
		for (int i = 1; i < metaData.getColumnCount() + 1; i++) {
			// Lowercasing makes the removal against the common list work whatever case the server
			// reports for the names.
			programParametersColumns.add(metaData.getColumnName(i).toLowerCase());
		}
		// Delete common column names.
		programParametersColumns.removeAll(COLUMN_NAMES_COMMON);

		Map<String, Contractor> contractors = new HashMap<>();
		while (resultSet.next()) {
			Contractor c = new Contractor();
			// trimToNull stores blank or whitespace-only text as null rather than as an empty
			// string.
			c.setFullUsername(StringUtils.trimToNull(resultSet.getString("contractor_full_name")));
			c.addEmail(StringUtils.trimToNull(resultSet.getString("contractor_email")));
			c.setUsername(StringUtils.trimToNull(resultSet.getString("contractor_short_name")));
			c.setNip(StringUtils.trimToNull(resultSet.getString("contractor_vat_number")));
			c.setTelNr(StringUtils.trimToNull(resultSet.getString("contractor_telephone")));
			c.setStreet(StringUtils.trimToNull(resultSet.getString("contractor_street")));
			c.setTown(StringUtils.trimToNull(resultSet.getString("contractor_city")));
			c.setPostalCode(StringUtils.trimToNull(resultSet.getString("contractor_postcode")));
			c.setProgramId(StringUtils.trimToNull(resultSet.getString("contractor_program_id")));
			c.setCustomer(resultSet.getBoolean("contractor_customer"));
			c.setSupplier(resultSet.getBoolean("contractor_supplier"));
			c.setNipKraj(StringUtils.trimToNull(resultSet.getString("contractor_country_iso3166a2")));

			// When there are some other columns they are inserted as
			// ProgramParameters.
			if (!programParametersColumns.isEmpty()) {
				MssqlContractorProgramParameter parameters = new MssqlContractorProgramParameter();
				for (String column : programParametersColumns) {
					// These values are copied raw, without trimming, and may be null.
					parameters.put(column.toLowerCase(), resultSet.getString(column));
				}
				c.setProgramParametersElement(parameters);
			}

			Date currentLastUpdate = resultSet.getTimestamp(getEntryModificationDateColumnName());
			// The first row seeds lastUpdate, and later rows raise it only when their timestamp is
			// newer; for example, 10:00, 12:00 and 11:00 leave 12:00.
			if (lastUpdate == null) {
				lastUpdate = currentLastUpdate;
			}
			// Overwritten on each row, so after the loop it holds the id of the last row, which is
			// the highest id because of the ascending order.
			lastId = Long.toString(resultSet.getLong(getEntryIdColumnName()));
			if (lastUpdate.compareTo(currentLastUpdate) < 0) {
				lastUpdate = currentLastUpdate;
			}

			// A repeated id would replace the contractor stored earlier under the same key.
			contractors.put(lastId, c);
		}

		if (!contractors.isEmpty()) {
			String queryFormatted = String.format(BANK_ACCOUNT_QUERY, companyProgramId,
					StringUtils.join(contractors.keySet(), ","));
			LOG.debug(companyProgramId + "; Execute query: " + queryFormatted);

			// The first result set and statement are closed before the fields are reused for the
			// bank account query.
			resultSet.close();
			ps.close();
			ps = connection.prepareStatement(queryFormatted);
			resultSet = ps.executeQuery();

			// Set for ids bank account which have been added to List of Contractors.
			Set<String> ids = new HashSet<>();
			while (resultSet.next()) {
				String idString = resultSet.getString("contractor_bank_accounts_id");
				if (!ids.contains(idString)) {
					try {
						Contractor contractor = contractors.get(idString);
						// Rows whose id is not on this page are ignored.
						if (contractor != null) {
							String accountNumber = StringUtils
									.trimToNull(resultSet.getString("contractor_bank_accounts_number"));
							// Rows with a blank account number are skipped and do not mark the
							// contractor, so a later row for the same id can still supply the
							// account.
							if (accountNumber != null) {
								List<BankAccount> banksAccount = new ArrayList<>();
								BankAccount ba = new BankAccount();
								ba.setNumber(accountNumber);

								String name = StringUtils.trimToNull(resultSet.getString("contractor_bank_accounts_name"));
								if (StringUtils.isNotBlank(name)) {
									ba.setName(name);
								} else {
									// A blank account name is replaced by a fixed default name.
									ba.setName("Domy\u015blny");
								}

								banksAccount.add(ba);
								contractor.setBankAccounts(banksAccount);

								ids.add(idString);
							}
						}
					} catch (NumberFormatException e) {
						LOG.error("Unable to parse id for bank account", e);
					}
				}
			}
		}

		// The list follows HashMap order, not id order.
		List<Contractor> contractorList = new ArrayList<>(contractors.values());
		result.setContractors(contractorList);
		LOG.debug("companyProgramId: {}; Found contractors size: {} ", companyProgramId, contractorList.size());

		if (lastUpdate == null) {
			// An empty page keeps the caller's lastUpdate, so the next call resumes from the same
			// point.
			result.setLastUpdate((parameters != null ? parameters.getLastUpdate() : null));
		} else {
			result.setLastUpdate(laterLastUpdate(lastUpdate));
		}

		if (lastId == null) {
			result.setLastId((parameters != null ? parameters.getLastId() : null));
		} else {
			// The id advances only when it is numerically greater than the incoming one; for
			// example, incoming 50 with page id 42 keeps 50, while page id 60 gives 60.
			if (parameters == null || parameters.getLastId() == null
					|| (parameters.getLastId() != null
							&& Long.parseLong(lastId) > Long.parseLong(parameters.getLastId()))) {
				result.setLastId(lastId);
			} else {
				result.setLastId((parameters != null ? parameters.getLastId() : null));
			}
		}

		LOG.debug("LastId: {}", result.getLastId());
		LOG.debug("LastUpdateDate: {}", result.getLastUpdate());

		return result;
	}
}
