/*
 * Fetches the document sync list by running a single DocumentSyncListStatement on the connection
 * supplied to callback and returning its result as is.
 */
package com.cybevo.saldeo.sync.provider.xl.query;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.documentsync.ProviderParametersWithDocumentSync;
import com.cybevo.saldeo.sync.provider.xl.callback.XlConnectionCallback;
import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;
import com.cybevo.saldeo.sync.provider.xl.statement.DocumentSyncListStatement;

import java.sql.Connection;

public class DocumentSyncListQuery extends XlConnectionCallback<ProviderParametersWithDocumentSync> {

    private final String companyProgramId;
    private final ProviderParameters parameters;

    public DocumentSyncListQuery(XlConnectionParameter connectionParameter, String companyProgramId, ProviderParameters parameters) {
        super(connectionParameter);
        this.companyProgramId = companyProgramId;
        this.parameters = parameters;
    }

    @Override
    protected ProviderParametersWithDocumentSync callback(Connection con) throws XlProviderException {
        // A fresh statement is built on each call, and parameters are handed over exactly as given
        // to the constructor, including null, with no default substituted.
        return new DocumentSyncListStatement(con, connectionParameter, companyProgramId, parameters).execute();
    }
}
