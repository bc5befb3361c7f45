/*
 * Looks up the profile configured for one company in the companies_configuration table of the
 * Saldeo database and returns it as the provider name. A missing row, a null profile and a blank
 * profile are all reported the same way, through an MssqlProviderException that names the company
 * and the table.
 */
package com.cybevo.saldeo.sync.provider.mssql.query;

import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlConnectionParameter;
import com.cybevo.saldeo.sync.provider.mssql.util.CompaniesConfigurationStatementCallback;
import com.cybevo.saldeo.sync.provider.mssql.util.MssqlConnectionCallback;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProviderNameForCompanyQuery extends MssqlConnectionCallback<String> {

    private static final Logger LOG = LoggerFactory.getLogger(ProviderNameForCompanyQuery.class);
    private String companyProgramId;

    public ProviderNameForCompanyQuery(MssqlConnectionParameter connParam, String companyProgramId) {
        super(connParam);
        this.companyProgramId = companyProgramId;
    }

    @Override
    protected String callback(Connection con) throws MssqlProviderException {
        return new ProviderNameForCompanyStatement(con).execute();
    }

    private class ProviderNameForCompanyStatement extends CompaniesConfigurationStatementCallback<String> {

        /**
         * Database and table names are filled in with String.format, while the company id is bound
         * as a statement parameter.
         */
        private static final String QUERY = "select profile from %s.%s where company_program_id = ?";
        private final Connection connection;

        public ProviderNameForCompanyStatement(Connection connection) {
            this.connection = connection;
        }

        @Override
        protected String callback() throws SQLException, MssqlProviderException {
            // The database name comes from the connection parameters, giving a table reference of
            // the form database.companies_configuration.
            String query = String.format(QUERY, connParam.getSaldeoDbName(), "companies_configuration");
            LOG.debug("Invoking query: {}", query);

            ps = connection.prepareStatement(query);
            ps.setString(1, companyProgramId);
            resultSet = ps.executeQuery();

            String result = null;
            // Only the first matching row is read; trimToNull turns a blank profile into null and
            // strips surrounding spaces from a real one.
            if (resultSet.next()) {
                result = StringUtils.trimToNull(resultSet.getString("profile"));
            }

            // A null result covers both a missing row and a blank profile, so either case ends in
            // the exception below.
            if (result != null) {
                return result;
            } else {
                throw new MssqlProviderException("Profile for [" + companyProgramId + "] is not set. Check " + connParam.getSaldeoDbName() + ".companies_configuration table");
            }
        }
    }

}
