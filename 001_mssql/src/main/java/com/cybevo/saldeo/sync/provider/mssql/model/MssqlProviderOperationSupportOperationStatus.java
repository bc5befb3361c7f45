package com.cybevo.saldeo.sync.provider.mssql.model;

/**
 * Enum used to check provider operation status.
 */
public enum MssqlProviderOperationSupportOperationStatus {

	/**
	 * Operation is supported
	 */
	YES, 
	
	/**
	 * Operation is not supported
	 */
	NO, 
	
	/**
	 * Operation status is unknown
	 */
	UNKNOWN;
	
	/**
	 * @return <code>true</code> if this status is equal to {@link MssqlProviderOperationSupportOperationStatus#NO}, <code>false</code> otherwise.
	 */
	public boolean isNo() {
		// Only NO makes the queries skip the database; UNKNOWN is handled like YES and the query
		// runs.
		return this == NO;
	}
}
