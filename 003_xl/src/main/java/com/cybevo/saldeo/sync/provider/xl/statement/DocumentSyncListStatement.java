/*
 * Collects the documents marked for number synchronization and returns them with a paging cursor.
 * callback builds the query and, when the incoming parameters carry a last id, adds a condition so
 * that only later documents are read. It maps each row to a ProgramDocument. On the same
 * connection it fetches the numbering format through DocumentSyncNumberFormatStatement, then has
 * XlApiConverter turn the documents into DocumentSync entries. The returned object carries these
 * entries and the last id to pass into the next call.
 */
package com.cybevo.saldeo.sync.provider.xl.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.documentsync.DocumentSync;
import com.cybevo.saldeo.sync.provider.commons.domain.documentsync.ProviderParametersWithDocumentSync;
import com.cybevo.saldeo.sync.provider.xl.callback.XlStatementCallback;
import com.cybevo.saldeo.sync.provider.xl.domain.DocumentAccountingNumberFormatter;
import com.cybevo.saldeo.sync.provider.xl.domain.DocumentType;
import com.cybevo.saldeo.sync.provider.xl.domain.ProgramDocument;
import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.StatementContext;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;
import com.cybevo.saldeo.sync.provider.xl.util.XlApiConverter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentSyncListStatement extends XlStatementCallback<ProviderParametersWithDocumentSync> {

	private static final Logger LOG = LoggerFactory.getLogger(DocumentSyncListStatement.class);

	/**
	 * Selects FZ, FS and FK headers that have a non-empty SALDEO_ID attribute. The first five %s
	 * slots take the company id, and the sixth takes the optional last-id condition. Because the
	 * joins are inner, a document appears only when it has a matching contractor and description
	 * row, and once for each such row.
	 */
	private static final String DOCUMENTS_FOR_NUMBER_SYNC_QUERY = "SELECT "
			+ "t.TrN_GIDTyp, t.TrN_TrNNumer, t.TrN_DokumentObcy, t.TrN_TrNrok, t.TrN_TrNSeria, t.TrN_TrNmiesiac, t.TrN_GIDNumer, a.Atr_Wartosc, kk.Knt_GIDNumer, op.TnO_Opis "
			+ "FROM [%s].CDN.Atrybuty AS a "
			+ "JOIN [%s].CDN.AtrybutyKlasy AS k ON a.Atr_AtkId=k.AtK_ID JOIN [%s].CDN.TraNag AS t ON t.TrN_GIDNumer=a.Atr_ObiNumer JOIN [%s].CDN.KntKarty AS kk ON t.TrN_KntNumer = kk.Knt_GIDNumer JOIN [%s].CDN.TrNOpisy AS op ON t.TrN_GIDTyp = op.TnO_TrnTyp AND t.TrN_GIDNumer = op.TnO_TrnNumer "
			+ "WHERE k.AtK_Nazwa='SALDEO_ID' AND a.Atr_wartosc IS NOT NULL AND a.Atr_Wartosc<>'' AND t.TrN_GIDTyp IN (" + DocumentType.FZ.getTypeNumber().toString() + ", "
			+ DocumentType.FS.getTypeNumber().toString() + ", " + DocumentType.FK.getTypeNumber().toString() + ") " + " %s ORDER BY t.TrN_GIDNumer ASC";

	private final Connection connection;
	private final XlConnectionParameter connectionParameter;
	private final String companyProgramId;
	private final ProviderParameters parameters;

	public DocumentSyncListStatement(Connection connection, XlConnectionParameter connectionParameter, String companyProgramId, ProviderParameters parameters) {
		super();
		this.connection = connection;
		this.connectionParameter = connectionParameter;
		this.companyProgramId = companyProgramId;
		this.parameters = parameters;
	}

	@Override
	protected ProviderParametersWithDocumentSync callback(StatementContext context) throws SQLException, XlProviderException {
		Integer lastId = getLastId();
		// Example: last id 1200 adds AND t.TrN_GIDNumer>? and binds 1200 as the only parameter.
		// With no last id, an empty string fills the slot and nothing is bound.
		String query = String.format(DOCUMENTS_FOR_NUMBER_SYNC_QUERY, companyProgramId, companyProgramId, companyProgramId, companyProgramId, companyProgramId,
				lastId != null ? "AND t.TrN_GIDNumer>?" : "");
		LOG.debug("[companyProgramId={}] Executing query: {}", companyProgramId, query);
		LOG.debug("[companyProgramId={}] Last id parameter: {}", companyProgramId, lastId);
		context.setPreparedStatement(connection.prepareStatement(query));
		if (lastId != null) {
			context.getPreparedStatement().setInt(1, lastId);
		}
		ResultSet rs = context.getPreparedStatement().executeQuery();
		context.setResultSet(rs);
		List<ProgramDocument> documents = new LinkedList<>();
		while (rs.next()) {
			ProgramDocument programDocument = createProgramDocument(rs);
			documents.add(programDocument);
		}
		LOG.debug("[companyProgramId={}] Amount of fetched documents: {}", companyProgramId, documents.size());
		LOG.debug("[companyProgramId={}] Documents to synchronize details: {}", companyProgramId, documents);

		LOG.debug("[companyProgramId={}] Fetching document accounting number format query...", companyProgramId);
		// The format is fetched on every call, even when no documents were found. Without a format
		// row, the documents are formatted as with an empty pattern.
		DocumentAccountingNumberFormatter accountingNumberFormatter = ObjectUtils.defaultIfNull(new DocumentSyncNumberFormatStatement(connection, connectionParameter, companyProgramId)
				.execute(), new DocumentAccountingNumberFormatter(null));
		LOG.debug("[companyProgramId={}] Document accounting number format: {}", companyProgramId, accountingNumberFormatter.getPattern());
		LOG.debug("[companyProgramId={}] Converting documents to API-XML", companyProgramId);
		List<DocumentSync> documentsToSynchronize = XlApiConverter.toApiDocuments(documents, accountingNumberFormatter);
		ProviderParametersWithDocumentSync documentSync = new ProviderParametersWithDocumentSync();
		documentSync.setDocumentSyncs(documentsToSynchronize);
		if (!documents.isEmpty()) {
			// lastId is the last document returned by the above query. Since
			// it meets the condition documentGid>params, indicates following
			// invocations should use it as documentGid parameter.
			documentSync.setLastId(documents.get(documents.size() - 1).getGid());
		} else if (lastId != null) {
			// No new rows keeps the incoming cursor: last id 1200 with rows 1201 and 1205 gives
			// 1205, with no rows gives 1200, and with no last id and no rows leaves the last id
			// unset.
			documentSync.setLastId(lastId.toString());
		}
		return documentSync;
	}

	private Integer getLastId() {
		// A null parameters object or a blank last id means a first run; any other text must parse
		// as an int, or Integer.parseInt throws NumberFormatException.
		return parameters != null && StringUtils.isNotBlank(parameters.getLastId()) ? Integer.parseInt(parameters.getLastId()) : null;
	}

	private ProgramDocument createProgramDocument(ResultSet rs) throws SQLException {
		ProgramDocument pd = new ProgramDocument();
		// Columns are read by position in the SELECT order. Type, year and month are read as
		// shorts, and numeric getters return 0 for SQL NULL, so a NULL year or month becomes the
		// string 0.
		int type = rs.getShort(1);
		pd.setType(DocumentType.of(type).name());
		pd.setNumber(String.valueOf(rs.getInt(2)));
		pd.setDocumentNumber(rs.getString(3));
		pd.setYear(String.valueOf(rs.getShort(4)));
		pd.setSerial(rs.getString(5));
		pd.setMonth(String.valueOf(rs.getShort(6)));
		pd.setGid(String.valueOf(rs.getInt(7)));
		pd.setSaldeoId(rs.getString(8));
		pd.setContractorProgramId(rs.getString(9));
		pd.setDocumentDescription(rs.getString(10));
		return pd;
	}

}
