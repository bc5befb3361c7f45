/*
 * Holds the settings the query classes read when they connect and build SQL: driver, URL,
 * credentials or the Windows-authentication flag, the database prefix, fetch sizes per operation
 * and the set of article sync strategies. Values are fixed at construction and there are no
 * setters; besides the getters, isArticleSyncFor tests membership in the strategy set.
 */
package com.cybevo.saldeo.sync.provider.mssql.model;

import com.cybevo.saldeo.sync.provider.commons.domain.common.FetchSizeParameters;

import java.util.HashSet;
import java.util.Set;

/**
 * Class used to store connection details
 */
public class MssqlConnectionParameter {
	
	private String driverName;
	
	private String connectionUrl;
	
	private String user;
	
	private String password;
	
	private boolean useWindowsAuthentication = false;
	
	/**
	 * Prefix the queries format before table names, e.g. saldeo.dbo.[companies]; no constructor or
	 * setter changes it.
	 */
	private String saldeoDbName = "saldeo.dbo";

	private FetchSizeParameters fetchSizeParameters;
	
	private Set<ArticleSyncForStrategy> articleForSyncStrategies; 
	
	/**
	 * @param driverName
	 * @param connectionUrl
	 * @param user
	 * @param password
	 * @param fetchSize
	 * @param strategies
	 */
	public MssqlConnectionParameter(
			final String driverName,
			final String connectionUrl,
			final String user,
			final String password,
			final FetchSizeParameters fetchSize,
			final Set<ArticleSyncForStrategy> strategies) {
		super();
		this.driverName = driverName;
		this.connectionUrl = connectionUrl;
		this.user = user;
		this.password = password;
		this.fetchSizeParameters = fetchSize;
		// The strategies are copied into a new HashSet, so later changes to the caller's set have
		// no effect here; passing null fails with NullPointerException in the loop.
		articleForSyncStrategies = new HashSet<>();
		for (ArticleSyncForStrategy s : strategies) {
			articleForSyncStrategies.add(s);
		}
	}
	
	/**
	 * Creates parameters using Windows authentication.
	 * @param driverName
	 * @param connectionUrl
	 * @param fetchSize
	 * @param articleForSyncStrategies
	 */
	public MssqlConnectionParameter(
		final String driverName,
		final String connectionUrl,
		final FetchSizeParameters fetchSize,
		final Set<ArticleSyncForStrategy> articleForSyncStrategies) {
		// User and password stay null in this form; the flag is set after the delegated
		// constructor, which leaves it false.
		this(driverName, connectionUrl, null, null, fetchSize, articleForSyncStrategies);
		this.useWindowsAuthentication = true;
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
	
	public String getSaldeoDbName() {
		return saldeoDbName;
	}

	public FetchSizeParameters getFetchSizeParameters() {
		return fetchSizeParameters;
	}
	
	/**
	 * Returns the internal set itself, so changes made through it by a caller alter what
	 * isArticleSyncFor reports.
	 */
	public Set<ArticleSyncForStrategy> getArticleForSyncStrategies() {
		return articleForSyncStrategies;
	}
	
	public boolean isArticleSyncFor(ArticleSyncForStrategy strategy) {
		return articleForSyncStrategies.contains(strategy);
	}
	
}
