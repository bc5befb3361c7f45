/*
 * Runs one query across several databases by building a SELECT per database name, joining them
 * with UNION ALL and executing the combined text once. Subclasses supply the per-database SELECT
 * and the reading of the combined result set, and may add a trailing clause.
 */
package com.cybevo.saldeo.sync.provider.xl.statement;

import com.cybevo.saldeo.sync.provider.xl.callback.XlStatementCallback;
import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.StatementContext;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper statement for union all statement
 * 
 *
 * @param <T>
 */
public abstract class AbstractUnionAllStatement<T> extends XlStatementCallback<T> {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractUnionAllStatement.class);

	private static final String UNION_ALL = " union all ";

	protected final List<String> databasesName;
	protected final Connection connection;
	protected final XlConnectionParameter connectionParameter;

	public AbstractUnionAllStatement(Connection connection, XlConnectionParameter connectionParameter,
			List<String> databasesName) {
		this.connection = connection;
		this.connectionParameter = connectionParameter;
		this.databasesName = databasesName;
	}

	protected abstract T readResults(ResultSet rs) throws SQLException;

	protected abstract String build(String dbName);

	/**
	 * The default adds nothing; a non-null return is appended directly after the last SELECT with
	 * no separator.
	 */
	protected String buildEnd() {
		return null;
	}

	@Override
	protected T callback(StatementContext ctx) throws SQLException, XlProviderException {

		StringBuilder sb = new StringBuilder();

		if ((databasesName != null) && !databasesName.isEmpty()) {
			// The first SELECT gets no prefix and each later one gets " union all ", so names A
			// and B yield build(A) union all build(B).
			sb.append(build(databasesName.get(0)));

			for (int i = 1; i < databasesName.size(); i++) {
				sb.append(UNION_ALL).append(build(databasesName.get(i)));
			}
		}

		String queryEnd = buildEnd();
		if (queryEnd != null) {
			sb.append(queryEnd);
		}

		String query = sb.toString();
		LOG.debug("Union all query to execute: {}", query);

		ctx.setPreparedStatement(connection.prepareStatement(query));
		ctx.setResultSet(ctx.getPreparedStatement().executeQuery());

		// readResults receives the single result set of the whole combined query.
		return readResults(ctx.getResultSet());
	}

}
