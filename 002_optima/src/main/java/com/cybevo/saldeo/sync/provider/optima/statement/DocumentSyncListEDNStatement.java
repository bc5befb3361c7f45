/*
 * Lists up to maxResults EDN documents that have a non-empty external number and whose later of
 * creation and modification timestamps falls within the last 18 months, ordered by EDN id
 * ascending. Each row becomes a DocumentSync. Meanwhile the loop tracks the highest modification
 * timestamp and the last id, and concatenates every column into a string that is hashed.
 * updateParameters receives these values, and when it returns true the listed documents are
 * discarded. The connection check runs the same query with TOP 1 and no filter.
 */
package com.cybevo.saldeo.sync.provider.optima.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.documentsync.DocumentSync;
import com.cybevo.saldeo.sync.provider.commons.domain.documentsync.ProviderParametersWithDocumentSync;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * List all documents (documents from the last 18 months from current date) which are
 * filtered by last update and last id. Result type is
 * {@link ProviderParametersWithDocumentSync}
 *
 */
public class DocumentSyncListEDNStatement extends DocumentSyncEDNStatementCallback<ProviderParametersWithDocumentSync> {

	/**
	 * Inserted into TOP, it caps how many rows one call returns.
	 */
	private int maxResults;

	private static final Logger LOG = LoggerFactory.getLogger(DocumentSyncListEDNStatement.class);

	public DocumentSyncListEDNStatement(String companyProgramId, ProviderParameters parameters, Connection connection,
			int maxResults) {
		super(connection, companyProgramId, parameters);
		this.maxResults = maxResults;
	}

	/**
	 * Placeholders in order: the TOP count, three quoted database names, then the filter. Column
	 * positions 1 to 11 are relied on by the mapping and hashing in callback.
	 */
	private static final String BASE_QUERY = "SELECT top %d " + "A.EDN_ImportRowId AS NRID_DOKUMENTU,"
			+ "K.Knt_ImportRowId AS NRID_KONTRAHENTA, D.DDf_Symbol AS DOK_SYMBOL, D.DDf_Nazwa AS DOK_NAZWA, A.EDN_Rejestr AS REJESTR_NAZWA, "
			+ "A.EDN_DataOpe AS ISSUE_DATE, A.EDN_NumerObcy AS NR_DOKUMENTU, A.EDN_Kategoria AS KATEGORIA, A.EDN_NumerPelny AS NUMER_W_KSIEDZE, A.EDN_EDNID, A.EDN_TS_Mod "
			+ "FROM %s.CDN.EwidDodNag A LEFT JOIN %s.CDN.Kontrahenci AS k ON A.EDN_PodID = k.Knt_KntId "
			+ "LEFT JOIN %s.CDN.DokDefinicje d ON d.DDf_DDfID = a.EDN_DDfId "
			+ "WHERE LEN(EDN_NumerObcy) > 0 %s AND (SELECT max(data_mod) FROM (VALUES (A.EDN_TS_Zal), (A.EDN_TS_Mod)) AS updatedate(data_mod)) > DATEADD(MONTH, - 18, GETDATE()) order by A.EDN_EDNID asc";

	@Override
	protected ProviderParametersWithDocumentSync callback() throws SQLException, OptimaProviderException {
		ProviderParametersWithDocumentSync result = new ProviderParametersWithDocumentSync();

		List<DocumentSync> documentSyncs = new ArrayList<>();

		// Starting from the incoming timestamp means the running maximum never drops below what
		// was already synced.
		Date lastUpdate = (parameters != null) && (StringUtils.isNotBlank(parameters.getLastUpdate()))
				? new Date(Long.parseLong(parameters.getLastUpdate())) : null;

		Long lastId = null;

		ps = prepareQueryStatement();
		resultSet = ps.executeQuery();

		StringBuilder resultStringBuilder = new StringBuilder();

		while (resultSet.next()) {
			DocumentSync doc = new DocumentSync();
			doc.setGuid(resultSet.getString(1));
			doc.setContractorProgramId(resultSet.getString(2));
			doc.setDescription(prepareDescriptionFieldForAdditionalRecordQuery(resultSet.getString(3),
					resultSet.getString(8), resultSet.getString(4)));
			doc.setNumberingType(resultSet.getString(5));
			doc.setIssueDate(resultSet.getDate(6));
			doc.setDocumentNumber(resultSet.getString(7));
			doc.setAccountDocumentNumber(resultSet.getString(9));
			documentSyncs.add(doc);

			// Get last id and last update
			Date currentLastUpdate = resultSet.getTimestamp(11);
			// Rows come ordered by EDN_EDNID ascending, so after the loop lastId holds the highest
			// id returned. It stays null when no rows match.
			lastId = resultSet.getLong(10);
			if (lastUpdate == null) {
				lastUpdate = currentLastUpdate;
			}
			// Running maximum. For example, an incoming 100 followed by rows with 90 and 150
			// leaves 150.
			if (lastUpdate.compareTo(currentLastUpdate) < 0) {
				lastUpdate = currentLastUpdate;
			}

			// Every one of the 11 columns feeds the hash: column 11 as epoch milliseconds, column
			// 10 as an int, and the rest as strings.
			for (int i = 1; i <= 11; i++) {
				if (i == 11) {
					resultStringBuilder.append(resultSet.getTimestamp(i).getTime());
				} else if (i == 10) {
					resultStringBuilder.append(resultSet.getInt(i));
				} else {
					resultStringBuilder.append(resultSet.getString(i));
				}
			}
		}

		String hashtext = countHash(resultStringBuilder);

		result.setDocumentSyncs(documentSyncs);

		// A true result empties the returned list, which the log below attributes to lastId or
		// lastUpdate being unchanged.
		if (updateParameters(result, lastUpdate, lastId, hashtext, parameters)) {
			LOG.debug("There were " + result.getDocumentSyncs().size()
					+ " documentSync and lastId or lastUpdate are the same. Documents are cleared.");
			result.setDocumentSyncs(Collections.<DocumentSync> emptyList());
		}
		logParameters(companyProgramId, "PARAMETERS ON END", result);

		LOG.debug("DocumentSyncEDN: [{}] ", result.getDocumentSyncs().size());

		return result;
	}

	@Override
	protected Logger getLogger() {
		return LOG;
	}

	/**
	 * Joins the category, ",symbol" and "-name", each only if not blank. For example, "K", "FZ"
	 * and "Faktura" give "K,FZ-Faktura". A blank category gives ",FZ-Faktura".
	 */
	private String prepareDescriptionFieldForAdditionalRecordQuery(String symbol, String category, String doc) {
		StringBuilder description = new StringBuilder();
		if (StringUtils.isNotBlank(category)) {
			description.append(category);
		}
		if (StringUtils.isNotBlank(symbol)) {
			description.append(",");
			description.append(symbol);
		}
		if (StringUtils.isNotBlank(doc)) {
			description.append("-");
			description.append(doc);
		}
		return description.toString();
	}

	/**
	 * Logs the incoming parameters, formats the query with the current filter, and binds that
	 * filter's values so the placeholders match.
	 */
	private PreparedStatement prepareQueryStatement() throws SQLException {
		logParameters(companyProgramId, "PARAMETERS ON START", parameters);
		String databaseName = quoteDatabaseName(companyProgramId);
		String queryToExecute = String.format(BASE_QUERY, maxResults, databaseName, databaseName,
				databaseName, getFilterQueryPart());

		LOG.debug(companyProgramId + "; Execute query: " + queryToExecute);

		PreparedStatement ps = connection.prepareStatement(queryToExecute);
		setQueryParameters(ps);
		return ps;
	}

	@Override
	protected String getQueryToCheckConnection() {
		String databaseName = quoteDatabaseName(companyProgramId);
		// An empty filter leaves no placeholders, so this query runs without binding any
		// parameters.
		return String.format(BASE_QUERY, 1, databaseName, databaseName, databaseName, "");
	}
}
