/*
 * Finds which OptimaDatabaseVersion matches the connected database. It reads the SYK_Wartosc value
 * of the SYK_ID=3 row in the CDN.KonfigCDN table of the database named by getDbConf, keeps only
 * its digits and parses them as a number. It then picks the constant with the highest version that
 * does not exceed that number. OPTIMA is the starting pick and the fallback when there is no row
 * or the value does not parse.
 */
package com.cybevo.saldeo.sync.provider.optima.query;

import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaConnectionParameter;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaDatabaseVersion;
import com.cybevo.saldeo.sync.provider.optima.util.OptimaConnectionCallback;
import com.cybevo.saldeo.sync.provider.optima.util.OptimaStatementCallback;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the database version and maps it to the matching {@link OptimaDatabaseVersion}.
 *
 */

public class ProfileToDatabaseVersionQuery extends OptimaConnectionCallback<OptimaDatabaseVersion>
{
    public ProfileToDatabaseVersionQuery(OptimaConnectionParameter connParam)
    {
        super(connParam);
    }

    @Override
    protected OptimaDatabaseVersion callback(Connection con) throws OptimaProviderException
    {
        return new ProfileToDatabaseVersionStatement(con, connParam).execute();
    }

    private static class ProfileToDatabaseVersionStatement extends OptimaStatementCallback<OptimaDatabaseVersion>
    {
        private static final Logger LOG = LoggerFactory.getLogger(ProfileToDatabaseVersionStatement.class);

        /**
         * The %s is filled with the configuration database name inside square brackets.
         */
        private static final String QUERY = "select SYK_Wartosc from [%s].[CDN].[KonfigCDN] where SYK_ID=3";

        private final Connection connection;

        private final OptimaConnectionParameter connParam;

        public ProfileToDatabaseVersionStatement(Connection connection, OptimaConnectionParameter connParam)
        {
            this.connection = connection;
            this.connParam = connParam;
        }

        @Override
        protected OptimaDatabaseVersion callback() throws SQLException, OptimaProviderException
        {
            final String query = String.format(QUERY, connParam.getDbConf());
            LOG.debug("Invoking query for DB version: {}", query);
            // The statement and result set go into the inherited ps and resultSet fields rather
            // than local variables.
            ps = connection.prepareStatement(query);

            resultSet = ps.executeQuery();
            OptimaDatabaseVersion version = OptimaDatabaseVersion.OPTIMA;

            if (resultSet.next())
            {

                // trimToEmpty turns a null value into an empty string, and every non-digit is
                // removed, so a value like 12.5a becomes 125.
                String dbVersion = StringUtils.trimToEmpty(resultSet.getString(1)).replaceAll("\\D", "");

                int numVersion = version.getVersion(); // current default version

                try
                {
                    // An empty string or a number too large for int throws, and the default
                    // version number is kept.
                    numVersion = Integer.parseInt(dbVersion);
                }
                catch (NumberFormatException e)
                {
                    LOG.debug("Could not parse db version: {} to Integer", dbVersion);
                }

                // Both conditions together pick the largest version not above numVersion, whatever
                // order values() returns. With versions 100, 200 and 300 and numVersion 250, the
                // pick is 200. A constant whose version is below OPTIMA's is never chosen, and on
                // equal versions the later constant wins.
                for (OptimaDatabaseVersion optimaDatabaseVersion : OptimaDatabaseVersion.values())
                {
                    if (numVersion >= optimaDatabaseVersion.getVersion()
                            && optimaDatabaseVersion.getVersion() >= version.getVersion())
                    {
                        version = optimaDatabaseVersion;
                    }
                }
            }

            return version;
        }

        @Override
        protected Logger getLogger()
        {
            return LOG;
        }
    }
}
