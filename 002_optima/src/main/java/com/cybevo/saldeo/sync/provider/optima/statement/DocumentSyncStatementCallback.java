package com.cybevo.saldeo.sync.provider.optima.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.optima.util.OptimaStatementSynchronizedQueryCallback;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

/**
 * Class is responsible to pass parameters to query and returns results of query's execution.
 *
 * @see OptimaStatementSynchronizedQueryCallback
 */
public abstract class DocumentSyncStatementCallback<K> extends OptimaStatementSynchronizedQueryCallback<K> {

    protected final Connection connection;
    protected final ProviderParameters parameters;
    protected final String companyProgramId;

    /**
     * Constructor.
     *
     * @param connection        connection to database
     * @param companyProgramId  id of company in program, used as database name
     * @param parameters        parameters of synchronization
     */
    public DocumentSyncStatementCallback(Connection connection, String companyProgramId, ProviderParameters parameters) {
        this.connection = connection;
        this.companyProgramId = companyProgramId;
        this.parameters = parameters;
    }

    /**
     * Must bind exactly the "?" placeholders produced by getFilterQueryPart, in the same order.
     */
    protected abstract void setQueryParameters(PreparedStatement p) throws SQLException;

    /**
     * Returned text is inserted into the WHERE clause of the subclass query.
     */
    protected abstract String getFilterQueryPart();

    /**
     * Bracket-quotes the name for SQL Server and doubles each closing bracket, so "ab]c" becomes
     * "[ab]]c]".
     */
    protected static String quoteDatabaseName(String name) {
        return "[" + StringUtils.replace(name, "]", "]]") + "]";
    }

}
