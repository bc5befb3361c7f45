/*
 * Counts rows of the saldeo_document_sync table in the database named by the company program id.
 * When the provider parameters carry a filter, the count is limited by the condition and bound
 * values that the base class builds; otherwise the whole table is counted.
 */
package com.cybevo.saldeo.sync.provider.mssql.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlConnectionParameter;
import com.cybevo.saldeo.sync.provider.mssql.util.MssqlModificationCommonStatementCallback;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentSyncCountStatement extends MssqlModificationCommonStatementCallback<Integer> {

    private static final String COUNT_QUERY = "select count(*) from [%s].dbo.saldeo_document_sync ";
    private static final Logger LOG = LoggerFactory.getLogger(DocumentSyncCountStatement.class);

    private String companyProgramId;
    private Connection con;

    private MssqlConnectionParameter connParam;

    public DocumentSyncCountStatement(final Connection conn, final MssqlConnectionParameter connParam, final ProviderParameters parameters, final String companyProgramId) {
        super(parameters);
        this.con = conn;
        this.connParam = connParam;
        this.companyProgramId = companyProgramId;
    }

    @Override
    protected String getEntryIdColumnName() {
        return "id";
    }

    @Override
    protected Integer callback() throws SQLException, MssqlProviderException {

        // When filter parameters are set, the filter condition is appended after WHERE and its
        // placeholders are bound by setQueryParameters.
        if (isParameterSet()) {
            // The company program id fills the bracketed database name in COUNT_QUERY.
            final String countQuery = String.format(COUNT_QUERY + " where " + getFilterQueryPart(), companyProgramId);
            LOG.debug("Executing query: [" + countQuery + "], companyProgramId: [" + companyProgramId + "]");
            ps = con.prepareStatement(countQuery);
            setQueryParameters(ps);

        } else {
            final String countQuery = String.format(COUNT_QUERY, companyProgramId);
            LOG.debug("Executing query: [" + countQuery + "], companyProgramId: [" + companyProgramId + "]");
            ps = con.prepareStatement(countQuery);
        }
        // The statement and result set are held in inherited fields.
        resultSet = ps.executeQuery();
        // A COUNT query returns exactly one row, so the result of next() is not checked.
        resultSet.next();
        return resultSet.getInt(1);
    }
}
