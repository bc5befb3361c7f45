/*
 * Statement callback base that only adds the shared companies_configuration table name.
 */
package com.cybevo.saldeo.sync.provider.mssql.util;

public abstract class CompaniesConfigurationStatementCallback<Result>
		extends MssqlStatementCallback<Result> {

	protected static final String COMPANIES_CONFIGURATION_TABLE = "companies_configuration";
}
