/*
 * Reads the next page of document sync records for one company from saldeo_document_sync, at most
 * fetchSize rows in ascending id order. It also works out the paging cursor for the following
 * call. The filter part and its bound values come from the base class and the provider parameters,
 * and each row becomes a DocumentSync with blank strings trimmed to null. The result carries the
 * documents plus a new lastId and lastUpdate, which fall back to the incoming values when the page
 * is empty, so the caller can pass them back in to continue.
 */
package com.cybevo.saldeo.sync.provider.mssql.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.documentsync.DocumentSync;
import com.cybevo.saldeo.sync.provider.commons.domain.documentsync.ProviderParametersWithDocumentSync;
import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;
import com.cybevo.saldeo.sync.provider.mssql.util.MssqlModificationCommonStatementCallback;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentSyncListStatement extends MssqlModificationCommonStatementCallback<ProviderParametersWithDocumentSync> {

    /**
     * Placeholders, in order: row limit, database name, optional WHERE clause, ordering column.
     */
    private static final String QUERY = "SELECT Top %d * from [%s].dbo.saldeo_document_sync %s order by %s asc";

    public static final Logger LOG = LoggerFactory.getLogger(DocumentSyncListStatement.class);

    /**
     * Row limit used in the TOP clause.
     */
    private int maxResults;

    private String companyProgramId;
    private Connection connection;

    public DocumentSyncListStatement(Connection con, final String companyProgramId, ProviderParameters parameters, int fetchSize) {
        super(parameters);
        this.connection = con;
        this.maxResults = fetchSize;
        this.companyProgramId = companyProgramId;
    }

    @Override
    protected String getEntryIdColumnName() {
        return "id";
    }

    @Override
    protected ProviderParametersWithDocumentSync callback() throws SQLException, MssqlProviderException {
        ProviderParametersWithDocumentSync result = new ProviderParametersWithDocumentSync();
        // The company program id serves as the database name, and an empty string takes the place
        // of the WHERE clause when no filter parameters are set.
        String query = String.format(QUERY, maxResults, companyProgramId, isParameterSet() ? " where " + getFilterQueryPart() : "", getEntryIdColumnName());
        LOG.debug("Executing query: {}", query);
        if (parameters != null) {
            LOG.debug("Parameter's filtering: lastId={}; lastUpdate={}", StringUtils.trimToEmpty(parameters.getLastId()), StringUtils.trimToEmpty(parameters.getLastUpdate()));
        }
        ps = connection.prepareStatement(query);
        setQueryParameters(ps);

        Date lastUpdate = null;
        String lastId = null;
        resultSet = ps.executeQuery();
        List<DocumentSync> documents = new ArrayList<DocumentSync>();
        while (resultSet.next()) {
            DocumentSync document = new DocumentSync();

            document.setSaldeoId(StringUtils.trimToNull(resultSet.getString("document_saldeo_id")));
            document.setContractorProgramId(StringUtils.trimToNull(resultSet.getString("document_contractor_program_id")));
            document.setDocumentNumber(StringUtils.trimToNull(resultSet.getString("document_number")));
            document.setGuid(StringUtils.trimToNull(resultSet.getString("document_guid")));
            document.setDescription(StringUtils.trimToNull(resultSet.getString("document_description")));
            document.setNumberingType(StringUtils.trimToNull(resultSet.getString("document_numbering_type")));
            document.setAccountDocumentNumber(StringUtils.trimToNull(resultSet.getString("document_account_number")));

            // Tracks the newest modification timestamp on the page. The first row seeds it, and
            // later rows replace it only when newer.
            final Date currentLastUpdate = resultSet.getTimestamp(getEntryModificationDateColumnName());
            if (lastUpdate == null) {
                lastUpdate = currentLastUpdate;
            }
            // Overwritten on every row, so after the loop it holds the id of the last row read,
            // which under ascending order is the page's highest id.
            lastId = Long.toString(resultSet.getLong(getEntryIdColumnName()));
            if (lastUpdate.compareTo(currentLastUpdate) < 0) {
                lastUpdate = currentLastUpdate;
            }
            documents.add(document);
        }
        result.setDocumentSyncs(documents);
        LOG.debug("companyProgramId: {}; Found document syncs size: {} ", companyProgramId, documents.size());
        // An empty page keeps the incoming lastUpdate, so the cursor does not move.
        if (lastUpdate == null) {
            result.setLastUpdate(parameters != null ? parameters.getLastUpdate() : null);
        } else {
            result.setLastUpdate(laterLastUpdate(lastUpdate));
        }
        // A new id wins only if it is numerically greater than the incoming one. For example,
        // incoming "40" with a page ending at 57 gives "57", while a page ending at 35 keeps "40".
        // The incoming lastId must be numeric, or Long.parseLong throws NumberFormatException.
        if (lastId == null) {
            result.setLastId(parameters != null ? parameters.getLastId() : null);
        } else {
            if (parameters != null && parameters.getLastId() != null) {
                if (parameters.getLastId() == null || Long.parseLong(lastId) > Long.parseLong(parameters.getLastId())) {
                    result.setLastId(lastId);
                } else {
                    result.setLastId(parameters != null ? parameters.getLastId() : null);
                }
            } else {
                result.setLastId(lastId);
            }
        }
        LOG.debug("LastId: {}", result.getLastId());
        LOG.debug("LastUpdateDate: {}", result.getLastUpdate());
        return result;
    }
}
