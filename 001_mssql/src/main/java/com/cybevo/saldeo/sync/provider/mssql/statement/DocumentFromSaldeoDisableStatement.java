/*
 * Turns off the document list for one company by setting document_list_enable to false in the
 * companies_configuration table of the configured Saldeo database. Rows are matched by company
 * program id, and the result tells whether any row changed.
 */
package com.cybevo.saldeo.sync.provider.mssql.statement;

import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlConnectionParameter;
import com.cybevo.saldeo.sync.provider.mssql.util.CompaniesConfigurationStatementCallback;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentFromSaldeoDisableStatement extends CompaniesConfigurationStatementCallback<Boolean> {

    public final static Logger LOG = LoggerFactory.getLogger(DocumentFromSaldeoDisableStatement.class);

    private final Connection connection;

    private final MssqlConnectionParameter connParam;

    private String companyProgramId;

    private static final String QUERY = "update %s.%s set document_list_enable = ? where company_program_id=?";

    public DocumentFromSaldeoDisableStatement(MssqlConnectionParameter connParam, Connection connection, String companyProgramId) {
        this.connParam = connParam;
        this.connection = connection;
        this.companyProgramId = companyProgramId;
    }

    @Override
    protected Boolean callback() throws SQLException, MssqlProviderException {
        // The database name is inserted by String.format because identifiers cannot be bound as
        // parameters; only the flag and the company id are bound.
        String query = String.format(QUERY, connParam.getSaldeoDbName(), "companies_configuration");
        LOG.debug("Invoking query: {}", query);
        // Kept in the inherited ps field rather than in a local.
        ps = connection.prepareStatement(query);
        ps.setBoolean(1, false);
        ps.setString(2, companyProgramId);
        // True when at least one configuration row matched; false means no row has that company
        // program id.
        return ps.executeUpdate() > 0;
    }
}
