/*
 * Reads the raw SYK_Wartosc text of the SYK_ID=3 row from the CDN.KonfigCDN table of the database
 * named by getDbConf. It wraps that text with ProviderVersion.createProviderVersion, with no
 * parsing or digit filtering here. When the row is missing, null is passed to
 * createProviderVersion.
 */
package com.cybevo.saldeo.sync.provider.optima.query;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderVersion;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaConnectionParameter;
import com.cybevo.saldeo.sync.provider.optima.util.OptimaConnectionCallback;
import com.cybevo.saldeo.sync.provider.optima.util.OptimaStatementCallback;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ReadSourceVersionQuery extends OptimaConnectionCallback<ProviderVersion>
{
    private static Logger LOG = LoggerFactory.getLogger(ReadSourceVersionQuery.class);

    public ReadSourceVersionQuery(OptimaConnectionParameter connParam)
    {
        super(connParam);
    }

    @Override
    protected ProviderVersion callback(Connection con) throws OptimaProviderException
    {

        return ProviderVersion.createProviderVersion(new ReadSourceVersionStatement(con).execute());
    }

    /**
     * The class is not static, so its callback reads the enclosing query's connParam.
     */
    private final class ReadSourceVersionStatement extends OptimaStatementCallback<String>
    {
        private final Connection con;

        private static final String CONFIGURATION_QUERY = "select SYK_Wartosc from [%s].[CDN].[KonfigCDN] where SYK_ID=3";

        private ReadSourceVersionStatement(Connection con)
        {
            this.con = con;
        }

        @Override
        protected String callback() throws SQLException
        {
            String version = null;
            String query = String.format(CONFIGURATION_QUERY, connParam.getDbConf());
            // The prepared statement and result set go into the inherited ps and resultSet fields.
            ps = con.prepareStatement(query);
            LOG.debug("Execute query: " + query);
            resultSet = ps.executeQuery();
            // Only the first row is read; any further rows are ignored.
            if (resultSet.next())
            {
                version = resultSet.getString(1);
            }
            LOG.debug("Read version :" + version);
            return version;
        }

        @Override
        protected Logger getLogger()
        {
            return LOG;
        }
    }

}
