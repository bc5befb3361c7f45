/*
 * Holds the settings for opening a database connection (driver class name, URL, user and password)
 * plus an optional list of excluded databases and per-operation fetch sizes. Query classes pass it
 * to their callback base class, and ContractorListQuery reads its contractor fetch size through
 * getFetchSize.
 */
package com.cybevo.saldeo.sync.provider.xl.model;

import com.cybevo.saldeo.sync.provider.commons.domain.common.FetchSizeParameters;

import java.util.List;

public class XlConnectionParameter {

    private String driverName;
    private String connectionUrl;
    private String user;
    private String password;
    private List<String> excludedDatabases;

    private FetchSizeParameters fetchSizeParameters;

    /**
     * Leaves the excluded databases and fetch sizes null. Excluded databases can still be set
     * later through the setter.
     */
    public XlConnectionParameter(final String driverName, final String connectionUrl, final String user, final String password) {
        this.driverName = driverName;
        this.connectionUrl = connectionUrl;
        this.user = user;
        this.password = password;
    }

    public XlConnectionParameter(final String driverName, final String connectionUrl, final String user, final String password,
        final List<String> excludedDatabases, final FetchSizeParameters fetchSizeParameters) {
        this.driverName = driverName;
        this.connectionUrl = connectionUrl;
        this.user = user;
        this.password = password;
        this.excludedDatabases = excludedDatabases;
        this.fetchSizeParameters = fetchSizeParameters;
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

    public List<String> getExcludedDatabases() {
        return excludedDatabases;
    }

    public void setExcludedDatabases(List<String> excludedDatabases) {
        this.excludedDatabases = excludedDatabases;
    }

    /**
     * Returns false both when no list was set and when the list is empty.
     */
    public boolean hasExcludedDatabases() {
        return excludedDatabases != null && !excludedDatabases.isEmpty();
    }

    public FetchSizeParameters getFetchSize() {
        return fetchSizeParameters;
    }

}
