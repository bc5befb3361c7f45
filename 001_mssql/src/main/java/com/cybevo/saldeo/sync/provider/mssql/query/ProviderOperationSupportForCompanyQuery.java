/*
 * Finds out whether one provider operation is enabled for a company by reading that company's row
 * in companies_configuration. Each supported operation is a column there, named after the
 * operation in lower case. The result has three states: YES or NO from the boolean column, and
 * UNKNOWN when the table has no such column or the company has no row. This status type is the one
 * the list queries check with isNo before running any SQL.
 */
package com.cybevo.saldeo.sync.provider.mssql.query;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderOperation;
import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlConnectionParameter;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlProviderOperationSupportOperationStatus;
import com.cybevo.saldeo.sync.provider.mssql.util.CompaniesConfigurationStatementCallback;
import com.cybevo.saldeo.sync.provider.mssql.util.MssqlConnectionCallback;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProviderOperationSupportForCompanyQuery extends MssqlConnectionCallback<MssqlProviderOperationSupportOperationStatus> {

    private static final Logger LOG = LoggerFactory.getLogger(ProviderOperationSupportForCompanyQuery.class);

    private ProviderOperation supportProviderOperation;
    private String companyProgramId;

    public ProviderOperationSupportForCompanyQuery(MssqlConnectionParameter connParam, ProviderOperation supportProviderOperation, String companyProgramId) {
        super(connParam);
        this.supportProviderOperation = supportProviderOperation;
        this.companyProgramId = companyProgramId;
    }

    @Override
    protected MssqlProviderOperationSupportOperationStatus callback(Connection con) throws MssqlProviderException {
        return new ProviderOperationSupportForCompanyStatement(con).execute();
    }

    private class ProviderOperationSupportForCompanyStatement extends CompaniesConfigurationStatementCallback<MssqlProviderOperationSupportOperationStatus> {

        /**
         * All columns are selected so the metadata shows which operation columns the table has.
         */
        private static final String QUERY = "select * from %s.%s where company_program_id = ?";
        private final Connection connection;

        public ProviderOperationSupportForCompanyStatement(Connection connection) {
            this.connection = connection;
        }

        @Override
        protected MssqlProviderOperationSupportOperationStatus callback() throws SQLException, MssqlProviderException {
            String query = String.format(QUERY, connParam.getSaldeoDbName(), "companies_configuration");
            LOG.debug("Invoking query: {}", query);

            ps = connection.prepareStatement(query);
            ps.setString(1, companyProgramId);
            resultSet = ps.executeQuery();

            ResultSetMetaData metaData = resultSet.getMetaData();

            // The column is named after the enum constant in lower case, so
            // SYNCHRONIZED_DOCUMENT_SYNC is read from a synchronized_document_sync column.
            String columnName = supportProviderOperation.name().toLowerCase();
            // A missing column means the operation is not configured at all, which gives UNKNOWN
            // rather than NO.
            if (!hasOperation(metaData, columnName)) {
                return MssqlProviderOperationSupportOperationStatus.UNKNOWN;
            }

            // Only the first row is used; a SQL NULL reads as false through getBoolean and so
            // yields NO.
            while (resultSet.next()) {
                return resultSet.getBoolean(columnName) ? MssqlProviderOperationSupportOperationStatus.YES : MssqlProviderOperationSupportOperationStatus.NO;
            }

            // Reached when the company has no row in the table.
            return MssqlProviderOperationSupportOperationStatus.UNKNOWN;
        }

        /**
         * JDBC metadata columns are numbered from 1, so the loop runs from 1 to the column count
         * inclusive; names are lower-cased so the match ignores the case used in the table
         * definition.
         */
        private boolean hasOperation(ResultSetMetaData metaData, String columnName) throws SQLException {
            for (int i = 1; i < metaData.getColumnCount() + 1; i++) {
                if (columnName.equals(metaData.getColumnName(i).toLowerCase())) {
                    return true;
                }
            }
            return false;
        }
    }

}
