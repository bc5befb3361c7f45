/*
 * Reads the source system version from every database found by the active-databases statement and
 * wraps the highest one in a ProviderVersion. callback runs ReadSourceVersionStatement, whose
 * afterDatabasesFetched hands the database names to ReadMaxSourceVersionStatement. That statement
 * builds one query per database through build and reduces all returned rows to a single version
 * string in readResults. When no row holds a usable version, null is passed to
 * createProviderVersion.
 */
package com.cybevo.saldeo.sync.provider.xl.query;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderVersion;
import com.cybevo.saldeo.sync.provider.xl.callback.XlConnectionCallback;
import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;
import com.cybevo.saldeo.sync.provider.xl.statement.AbstractActiveDatabasesListStatement;
import com.cybevo.saldeo.sync.provider.xl.statement.AbstractUnionAllStatement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadSourceVersionQuery extends XlConnectionCallback<ProviderVersion> {

    private final static Logger LOG = LoggerFactory.getLogger(ReadSourceVersionQuery.class);

    public ReadSourceVersionQuery(XlConnectionParameter connectionParameter) {
        super(connectionParameter);
    }

    @Override
    protected ProviderVersion callback(Connection con) throws XlProviderException {
        return ProviderVersion.createProviderVersion(new ReadSourceVersionStatement(con, connectionParameter).execute());
    }

    /**
     * Only links the database list to the version read and has no query of its own.
     */
    private static final class ReadSourceVersionStatement extends AbstractActiveDatabasesListStatement<String> {

        private ReadSourceVersionStatement(Connection connection, XlConnectionParameter connectionParameter) {
            super(connection, connectionParameter);
        }

        @Override
        protected String afterDatabasesFetched(List<String> databases) throws SQLException, XlProviderException {
            return new ReadMaxSourceVersionStatement(connection, connectionParameter, databases).execute();
        }
    }

    private static final class ReadMaxSourceVersionStatement extends AbstractUnionAllStatement<String> {

        /**
         * %s receives the database name inside the brackets of the three-part object name, and
         * readResults reads the first column of each row.
         */
        private static final String CONFIGURATION_QUERY = "SELECT SYS_Wartosc FROM [%s].CDN.SystemCDN WHERE SYS_ID = 3";

        public ReadMaxSourceVersionStatement(Connection connection, XlConnectionParameter connectionParameter, List<String> databasesName) {
            super(connection, connectionParameter, databasesName);
        }

        @Override
        protected String readResults(ResultSet rs) throws SQLException {
            // A value that has no digits or is just 0 never replaces the initial 0, so an empty
            // result yields null.
            long[] maxVersion = {0};
            String maxVersionStr = null;

            // trimToNull turns blank or whitespace-only values into null, so those rows are
            // skipped before parsing.
            while (rs.next()) {
                String version = StringUtils.trimToNull(rs.getString(1));
                if (version != null) {
                    // Versions are compared by their digit groups, part by part as numbers. For
                    // example, "10.5.1" gives 10, 5, 1 and "9.8" gives 9, 8, so "10.5.1" wins, and
                    // "2024.1" wins over "2023.12".
                    // A digit group too long for a long makes parseLong throw
                    // NumberFormatException.
                    long[] ver = Pattern.compile("\\d+").matcher(version).results().mapToLong(m -> Long.parseLong(m.group())).toArray();
                    if (ver.length > 0) {
                        // A strict comparison means that among equal versions, the first row
                        // read is kept.
                        if (Arrays.compare(ver, maxVersion) > 0) {
                            // Arrays.compare ranks a proper prefix lower, so "10.5.1" beats
                            // "10.5". The string kept is the trimmed text as read, not a form
                            // rebuilt from the numbers.
                            maxVersion = ver;
                            maxVersionStr = version;
                        }
                    }
                }
            }

            return maxVersionStr;
        }

        @Override
        protected String build(String dbName) {
            // Called with each database name and returns that database's query text.
            return String.format(CONFIGURATION_QUERY, dbName);
        }
    }
}
