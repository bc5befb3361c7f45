/*
 * Lists document-sync entries for one company over an MSSQL connection, gated by a support status
 * for the operation that was resolved earlier. When the status is NO, no SQL runs and an empty,
 * final page is returned. Otherwise a count statement runs first, then a list statement fetches at
 * most the configured fetch size. The two numbers are compared to tell the caller whether more
 * entries remain.
 */
package com.cybevo.saldeo.sync.provider.mssql.query;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderOperation;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.documentsync.ProviderParametersWithDocumentSync;
import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlConnectionParameter;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlProviderOperationSupportOperationStatus;
import com.cybevo.saldeo.sync.provider.mssql.statement.DocumentSyncCountStatement;
import com.cybevo.saldeo.sync.provider.mssql.statement.DocumentSyncListStatement;
import com.cybevo.saldeo.sync.provider.mssql.util.MssqlConnectionCallback;

import java.sql.Connection;
import java.util.Collections;

public class DocumentSyncListQuery extends MssqlConnectionCallback<ProviderParametersWithDocumentSync> {

    private ProviderParameters providerParameters;
    private String companyProgramId;
    /**
     * Support status of the document-sync operation for this company; a NO value stops the query
     * before any statement runs.
     */
    private MssqlProviderOperationSupportOperationStatus status;

    public DocumentSyncListQuery(MssqlConnectionParameter connParam, MssqlProviderOperationSupportOperationStatus status, ProviderParameters providerParameters, String companyProgramId) {
        super(connParam);
        this.providerParameters = providerParameters;
        this.companyProgramId = companyProgramId;
        this.status = status;
    }

    protected ProviderParametersWithDocumentSync callback(Connection con) throws MssqlProviderException {
        if (status.isNo()) {
            return createEmptyResults();
        }

        // The total is counted before the page is fetched so it can be compared with the page size
        // below.
        Integer documentSyncsCount = new DocumentSyncCountStatement(con, connParam, providerParameters, companyProgramId).execute();

        // Page size is looked up per operation, here the one for synchronized document syncs, and
        // also caps the list statement.
        int fetchSize = connParam.getFetchSizeParameters().getFetchSize(ProviderOperation.SYNCHRONIZED_DOCUMENT_SYNC);
        ProviderParametersWithDocumentSync execute = new DocumentSyncListStatement(con, companyProgramId, providerParameters, fetchSize).execute();
        // More results exist only when the total exceeds one page: with 250 entries and a fetch
        // size of 100 this is true, while exactly 100 entries gives false.
        execute.setHasMoreResults(documentSyncsCount > fetchSize);
        return execute;
    }

    /**
     * Builds a final, empty page so callers get an empty list and no request for further pages,
     * instead of null.
     */
    private ProviderParametersWithDocumentSync createEmptyResults() {
        ProviderParametersWithDocumentSync providerParametersWithDocumentSync = new ProviderParametersWithDocumentSync();
        providerParametersWithDocumentSync.setDocumentSyncs(Collections.emptyList());
        providerParametersWithDocumentSync.setHasMoreResults(false);

        return providerParametersWithDocumentSync;
    }
}
