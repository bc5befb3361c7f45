/*
 * Fetches one page of one company's contractors, at most maxResults rows in ascending Knt_GIDNumer
 * order, and computes where the next call should resume. The base class builds the WHERE clause
 * from lastUpdate, lastId and the contractor types, and binds its placeholders. callback runs the
 * query and maps each row into a Contractor. It returns the contractors with a new lastUpdate, the
 * newest modification time seen in milliseconds, and a new lastId.
 */
package com.cybevo.saldeo.sync.provider.xl.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.contractor.BankAccount;
import com.cybevo.saldeo.sync.provider.commons.domain.contractor.Contractor;
import com.cybevo.saldeo.sync.provider.commons.domain.contractor.ProviderParametersWithContractors;
import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.StatementContext;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;
import com.cybevo.saldeo.sync.provider.xl.util.XlProviderUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Query contractor list from database.
 * 
 */
public final class ContractorListStatement extends ContractorStatementCallback<ProviderParametersWithContractors> {

	private static final Logger LOG = LoggerFactory.getLogger(ContractorListStatement.class);

	/**
	 * Columns are read by position in callback, so reordering this list means changing every index
	 * used there.
	 */
	private static final String QUERY = "SELECT top %d Knt_Nazwa1, Knt_Nazwa2, Knt_Nazwa3, Knt_EMail, Knt_Akronim,"
			+ " Knt_Nip, Knt_Telefon1, Knt_Ulica, Knt_Miasto, Knt_KodP, Knt_Kraj, Knt_NipPrefiks, "
			+ "Knt_Typ, Knt_GIDNumer, Knt_LastModL, Knt_NrRachunku, Knt_GIDFirma FROM [%s].CDN.KntKarty %s";

	/**
	 * Ascending order gives the last row of the page the highest id, which becomes lastId.
	 */
	private static final String QUERY_ORDER = " ORDER BY Knt_GIDNumer";

	/** Fetched contractor limit. */
	private int maxResults;

	/**
	 * Creates new instance of {@link ContractorListStatement}.
	 * 
	 * @param connection
	 *            jdbc connection, can't be {@code null}
	 * @param companyProgramId
	 *            company id, can't be {@code null} or empty
	 * @param parameters
	 *            filtering parameters
	 * @param connectionParameter
	 *            connection parameters
	 * @param contractorTypes
	 *            contractor types
	 * @param maxResults
	 *            limit of fetched contractors
	 */
	public ContractorListStatement(Connection connection, String companyProgramId, ProviderParameters parameters,
			XlConnectionParameter connectionParameter, List<Byte> contractorTypes, int maxResults) {
		super(connection, companyProgramId, parameters, connectionParameter, contractorTypes);
		// Used both as the TOP count and to tell a full page from a short one.
		this.maxResults = maxResults;
	}

	@Override
	protected ProviderParametersWithContractors callback(StatementContext context) throws SQLException,
			XlProviderException {

		ProviderParametersWithContractors result = new ProviderParametersWithContractors();
		List<Contractor> contractors = new LinkedList<Contractor>();
		StringBuilder queryBuilder = new StringBuilder(String.format(QUERY, maxResults,
				quoteBracketedName(companyProgramId), getFilterQueryPart()));
		// The ORDER BY must follow the WHERE part, so it is appended after formatting.
		queryBuilder.append(QUERY_ORDER);
		String query = queryBuilder.toString();
		LOG.debug("Executing contractor list query: {}", query);
		if (parameters != null) {
			LOG.debug("Parameter's filtering: lastId={}; lastUpdate={}",
					StringUtils.trimToEmpty(parameters.getLastId()), StringUtils.trimToEmpty(parameters.getLastUpdate()));
		}

		context.setPreparedStatement(connection.prepareStatement(query));

		setQueryParameters(context.getPreparedStatement());
		context.setResultSet(context.getPreparedStatement().executeQuery());

		// The incoming lastUpdate is milliseconds as text. It seeds the running maximum, so a page
		// of older rows never moves it backwards.
		Date lastUpdate = parameters != null && parameters.getLastUpdate() != null ? new Date(
				Long.parseLong(parameters.getLastUpdate())) : null;
		String lastId = null;
		ResultSet rs = context.getResultSet();
		while (rs.next()) {
			Contractor contractor = new Contractor();
			contractor.setFullUsername(XlProviderUtils.joinWithSpaceAndTrimToNull(rs.getString(1), rs.getString(2),
					rs.getString(3)));
			contractor.addEmail(rs.getString(4));
			contractor.setUsername(rs.getString(5));
			contractor.setNip(rs.getString(6));
			contractor.setTelNr(rs.getString(7));
			contractor.setStreet(rs.getString(8));
			contractor.setTown(rs.getString(9));
			contractor.setPostalCode(rs.getString(10));
			// The country comes from column 12, the tax number prefix.
			contractor.setNipKraj(mapToIso(rs.getString(12)));
			byte type = rs.getByte(13);
			// Type 0 clears both flags. Otherwise, by the helpers below, 8 gives supplier only, 16
			// gives customer only, and 24 gives both.
			if (type == 0) {
				contractor.setSupplier(false);
				contractor.setCustomer(false);
			} else {
				contractor.setSupplier(isSupplier(type));
				contractor.setCustomer(isCustomer(type));
			}
			// getLong returns 0 for a SQL NULL, so the id text is never null.
			String programId = String.valueOf(rs.getLong(14));
			contractor.setProgramId(programId);

			// Yields an empty list when column 16 is blank.
			contractor.setBankAccounts(getBankAccounts(rs));

			// A NULL Knt_LastModL reads as 0. When getMillisFromXlLongDate gives null, the row
			// counts as the XL date epoch start.
			Integer currentLastUpdateWithSec = rs.getInt(15);
			Date currentLastUpdate = XlProviderUtils.getMillisFromXlLongDate(currentLastUpdateWithSec) != null ? new Date(
					XlProviderUtils.getMillisFromXlLongDate(currentLastUpdateWithSec)) : XlProviderUtils
					.getXlLongDateStartEpoch();

			// Rows arrive in ascending id order, so after the loop this holds the page's highest
			// id.
			lastId = programId;
			if (lastUpdate == null) {
				lastUpdate = currentLastUpdate;
			}
			// Keeps the later of the two dates: a stored 1000 ms and a row at 1500 ms give 1500.
			if (lastUpdate.compareTo(currentLastUpdate) < 0) {
				lastUpdate = currentLastUpdate;
			}
			contractors.add(contractor);
		}

		result.setContractors(contractors);
		LOG.debug("Amount of fetched contractors (companyProgramId: {}) = {}", companyProgramId, contractors.size());

		// Null here means no rows came back and no lastUpdate was passed in, so the result's
		// lastUpdate is null as well.
		if (lastUpdate == null) {
			result.setLastUpdate(parameters != null ? parameters.getLastUpdate() : null);
		} else {
			result.setLastUpdate(Long.toString(lastUpdate.getTime()));
		}

		// With no rows, the incoming lastId is kept, so the next call starts from the same place.
		if (lastId == null) {
			result.setLastId(parameters != null ? parameters.getLastId() : null);
		} else {
			// The lastUpdate OR lastId filter can return rows below the previous id. The incoming
			// lastId is therefore kept when the page's last id does not exceed it: incoming 120
			// with a page ending at 95 keeps 120. A full page may leave qualifying rows after its
			// last id that the new lastUpdate no longer reaches, so it gives its last id (95), and
			// the next pages go on from there. Both values must parse as int.
			if ((parameters != null && parameters.getLastId() != null) && contractors.size() < maxResults
					&& (parameters.getLastId() == null || Integer.parseInt(lastId) <= Integer.parseInt(parameters
							.getLastId()))) {
				result.setLastId(parameters != null ? parameters.getLastId() : null);
			} else {
				result.setLastId(lastId);
			}
		}

		LOG.debug("LastId: {}", result.getLastId());
		LOG.debug("LastUpdateDate: {}", result.getLastUpdate());

		return result;
	}

	private static String quoteBracketedName(String name) {
		return name == null ? null : name.replace("]", "]]");
	}

	/**
	 * Trims the prefix; a blank value gives null. EL, the EU VAT prefix for Greece, becomes the
	 * ISO code GR, and any other value passes through.
	 */
	private String mapToIso(String country) {
		String countryTrim = StringUtils.trimToNull(country);
		if (countryTrim != null) {
			if ("EL".equals(countryTrim))
				return "GR";
			else
				return countryTrim;
		}
		return null;
	}

	/**
	 * True for every type except 16, since 16 - 8 == 8; for example, 8 and 24 both give true.
	 */
	private boolean isSupplier(byte type) {
		int t = (int) type;
		final int result = t - 8;
		return (result != 8);
	}

	/**
	 * True for type 16 and above, such as 16 and 24; 8 gives false.
	 */
	private boolean isCustomer(byte type) {
		int t = (int) type;
		final int result = t - 16;
		return (result >= 0);
	}

	/**
	 * Holds at most one account, taken from Knt_NrRachunku, and the returned list is never null.
	 */
	private List<BankAccount> getBankAccounts(ResultSet rs) throws SQLException {
		List<BankAccount> bankAccounts = new ArrayList<>(1);
		String accountNumber = rs.getString(16);
		if (StringUtils.isNotBlank(accountNumber)) {
			BankAccount bankAccount = new BankAccount();
			bankAccount.setNumber(accountNumber);
			bankAccounts.add(bankAccount);
		}
		return bankAccounts;
	}

	@Override
	protected Logger getLogger() {
		return LOG;
	}

}
