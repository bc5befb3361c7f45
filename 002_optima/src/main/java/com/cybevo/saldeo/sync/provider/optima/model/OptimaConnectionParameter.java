package com.cybevo.saldeo.sync.provider.optima.model;

import com.cybevo.saldeo.sync.provider.commons.domain.common.FetchSizeParameters;

import org.apache.commons.lang3.StringUtils;

/**
 * Connection details of the provider: JDBC driver and URL, the login unless Windows
 * authentication is used, the configuration database's name and the page sizes.
 */
public class OptimaConnectionParameter {

    /**
     * The ERP's default configuration database, used when db.conf is not set.
     */
    private static final String DEFAULT_DB_CONF = "CDN_KNF_Konfiguracja";

    private final String driverName;

    private final String connectionUrl;

    private final String user;

    private final String password;

    /**
     * Only the Windows-authentication constructor turns this on, and that constructor leaves user
     * and password null.
     */
    private final boolean useWindowsAuthentication;

    /**
     * Never null: queries format it in as the configuration database's name, e.g.
     * [CDN_KNF_Konfiguracja].[CDN].[Bazy].
     */
    private final String dbConf;

    private final FetchSizeParameters fetchSize;

    /**
     * Creates parameters using Windows authentication.
     */
    public OptimaConnectionParameter(final String driverName, final String connectionUrl, final String dbConf,
                                     final FetchSizeParameters fetchSize) {
        this(driverName, connectionUrl, null, null, dbConf, fetchSize, true);
    }

    public OptimaConnectionParameter(final String driverName, final String connectionUrl, final String user,
                                     final String password, final String dbConf, final FetchSizeParameters fetchSize) {
        this(driverName, connectionUrl, user, password, dbConf, fetchSize, false);
    }

    private OptimaConnectionParameter(final String driverName, final String connectionUrl, final String user,
                                      final String password, final String dbConf, final FetchSizeParameters fetchSize,
                                      final boolean useWindowsAuthentication) {
        this.driverName = driverName;
        this.connectionUrl = connectionUrl;
        this.user = user;
        this.password = password;
        this.dbConf = StringUtils.defaultIfBlank(dbConf, DEFAULT_DB_CONF);
        this.fetchSize = fetchSize;
        this.useWindowsAuthentication = useWindowsAuthentication;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getConnectionUrl() {
        return connectionUrl;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public boolean isUseWindowsAuthentication() {
        return useWindowsAuthentication;
    }

    public String getDbConf() {
        return dbConf;
    }

    public FetchSizeParameters getFetchSize() {
        return fetchSize;
    }
}
