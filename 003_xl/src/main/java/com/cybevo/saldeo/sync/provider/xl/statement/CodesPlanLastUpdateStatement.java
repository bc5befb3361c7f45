/*
 * Reads the latest KKS_CzasModyfikacji across CDN.Konta in one company database as an integer. The
 * query is formatted with the bracket-escaped database name and run once through the statement
 * context, and the single value read is returned.
 */
package com.cybevo.saldeo.sync.provider.xl.statement;

import com.cybevo.saldeo.sync.provider.xl.callback.XlStatementCallback;
import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.StatementContext;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Statement returns the latest modification time of accounts from CDN.Konta
 * table
 * 
 *
 */
public class CodesPlanLastUpdateStatement extends XlStatementCallback<Integer> {

	public static final String LAST_UPDATE_PARAMETER = "codePlanLastUpdate";

	private static final String CODES_PLAN_LAST_MOD_QUERY = "SELECT MAX(KKS_CzasModyfikacji) FROM [%s].CDN.Konta";

	private final Connection con;
	private final XlConnectionParameter connectionParameter;
	private final String companyProgramId;

	public CodesPlanLastUpdateStatement(Connection con, XlConnectionParameter connectionParameter,
			String companyProgramId) {
		this.con = con;
		this.connectionParameter = connectionParameter;
		this.companyProgramId = companyProgramId;
	}

	@Override
	protected Integer callback(StatementContext ctx) throws SQLException, XlProviderException {
		String query = String.format(CODES_PLAN_LAST_MOD_QUERY, escapeIdentifier(companyProgramId));

		ctx.setPreparedStatement(con.prepareStatement(query));
		ResultSet rs = ctx.getPreparedStatement().executeQuery();
		ctx.setResultSet(rs);

		// 0 is returned when no row arrives; MAX without GROUP BY returns one row even for an
		// empty table, and getInt reads its NULL as 0, so an empty table also yields 0.
		Integer maxLastUpdate = 0;
		if (rs.next()) {
			maxLastUpdate = rs.getInt(1);
		}

		return maxLastUpdate;
	}

	private static String escapeIdentifier(String name) {
		// Doubles ']' so the database name stays one bracketed identifier.
		return name == null ? null : name.replace("]", "]]");
	}
}
