/*
 * Reads the document numbering format from the company's Konfig table and wraps it in a
 * DocumentAccountingNumberFormatter. It returns null when no non-archived row has the fixed
 * Kon_Komentarz text; DocumentSyncListStatement then falls back to a formatter built from null.
 */
package com.cybevo.saldeo.sync.provider.xl.statement;

import com.cybevo.saldeo.sync.provider.xl.callback.XlStatementCallback;
import com.cybevo.saldeo.sync.provider.xl.domain.DocumentAccountingNumberFormatter;
import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.StatementContext;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;

import java.sql.Connection;
import java.sql.SQLException;

public class DocumentSyncNumberFormatStatement extends XlStatementCallback<DocumentAccountingNumberFormatter> {

	private static final String DOCUMENT_FORMAT_NUMBER_QUERY = "SELECT Kon_Wartosc FROM [%s].CDN.Konfig WHERE Kon_Komentarz='Format numeracji dokumentów' AND Kon_Archiwalny=0";

	private final Connection connection;
	private final XlConnectionParameter connectionParameter;
	private final String companyProgramId;

	public DocumentSyncNumberFormatStatement(Connection connection, XlConnectionParameter connectionParameter, String companyProgramId) {
		this.connection = connection;
		this.connectionParameter = connectionParameter;
		this.companyProgramId = companyProgramId;
	}

	@Override
	protected DocumentAccountingNumberFormatter callback(StatementContext context) throws SQLException, XlProviderException {
		String query = String.format(DOCUMENT_FORMAT_NUMBER_QUERY, companyProgramId);
		context.setPreparedStatement(connection.prepareStatement(query));
		context.setResultSet(context.getPreparedStatement().executeQuery());
		DocumentAccountingNumberFormatter formatNumber = null;
		// Only the first row is used; since the query has no ORDER BY, which row comes first among
		// several matches is left to the database.
		if (context.getResultSet().next()) {
			formatNumber = new DocumentAccountingNumberFormatter(context.getResultSet().getString(1));
		}
		return formatNumber;
	}

}
