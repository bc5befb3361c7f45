/*
 * Runs DocumentFromSaldeoDisableStatement for one company over a given connection and returns its
 * Boolean result.
 */
package com.cybevo.saldeo.sync.provider.mssql.query;

import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlConnectionParameter;
import com.cybevo.saldeo.sync.provider.mssql.statement.DocumentFromSaldeoDisableStatement;
import com.cybevo.saldeo.sync.provider.mssql.util.MssqlConnectionCallback;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentListEnableDisableQuery extends MssqlConnectionCallback<Boolean> {

	public static final Logger LOG =
			LoggerFactory.getLogger(DocumentListEnableDisableQuery.class);
	
	/**
	 * Passed unchanged to the statement together with connParam and the connection.
	 */
	private String companyProgramId;

	public DocumentListEnableDisableQuery(
			final MssqlConnectionParameter connParam,
			final String companyProgramId) {
		super(connParam);
		this.companyProgramId = companyProgramId;
	}

	@Override
	protected Boolean callback(Connection con) throws MssqlProviderException {
		// No operation status is checked here, so the statement always runs, unlike the enable
		// check query, which can answer without the database.
		return new DocumentFromSaldeoDisableStatement(connParam, con, companyProgramId).execute();
	}
	
	
}
