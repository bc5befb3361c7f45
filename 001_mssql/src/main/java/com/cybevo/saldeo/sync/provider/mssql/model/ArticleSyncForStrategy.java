/*
 * Targets for article sync, tested via MssqlConnectionParameter.isArticleSyncFor.
 */
package com.cybevo.saldeo.sync.provider.mssql.model;

public enum ArticleSyncForStrategy {

	FOR_INVOICES, 
	
	FOR_DOCUMENTS

}
