package com.cybevo.saldeo.sync.provider.xl.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.xl.model.StatementContext;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns the number of contractors matching the filter.
 * 
 */
public final class ContractorCountStatement extends ContractorStatementCallback<Integer> {

	private static final Logger LOG = LoggerFactory.getLogger(ContractorCountStatement.class);

	/**
	 * The second placeholder gets getFilterQueryPart(), which is either empty or starts with
	 * "WHERE".
	 */
	private static final String COUNT_QUERY = "SELECT count(Knt_GIDNumer) FROM [%s].CDN.KntKarty %s";

	/**
	 * Creates new instance of {@link ContractorCountStatement}.
	 * 
	 * @param connection
	 *            jdbc connection, can't be {@code null}
	 * @param companyProgramId
	 *            company id, can't be {@code null} or empty
	 * @param parameters
	 *            filtering parameters
	 * @param connectionParameter
	 *            connection parameters, can't be {@code null}
	 * @param contractorTypes
	 *            contractor types
	 */
	public ContractorCountStatement(Connection connection, String companyProgramId, ProviderParameters parameters,
			XlConnectionParameter connectionParameter, List<Byte> contractorTypes) {
		super(connection, companyProgramId, parameters, connectionParameter, contractorTypes);
	}

	@Override
	protected Integer callback(StatementContext context) throws SQLException {

		// The filter part holds '?' placeholders. They can only be bound after prepareStatement,
		// in the order setQueryParameters uses.
		StringBuilder countQueryBuilder = new StringBuilder(String.format(COUNT_QUERY,
				quoteBracketedName(companyProgramId), getFilterQueryPart()));

		String countQuery = countQueryBuilder.toString();

		LOG.debug("Executing query: [" + countQuery + "], companyProgramId: [" + companyProgramId + "]");

		context.setPreparedStatement(connection.prepareStatement(countQuery));

		setQueryParameters(context.getPreparedStatement());
		context.setResultSet(context.getPreparedStatement().executeQuery());
		ResultSet rs = context.getResultSet();
		// A count without GROUP BY always yields exactly one row, so the result of next() is not
		// checked.
		rs.next();
		return rs.getInt(1);
	}

	@Override
	protected Logger getLogger() {
		return LOG;
	}

	/**
	 * Doubling ']' stops a name containing ']' from closing the bracketed identifier early, e.g.
	 * "a]b" gives [a]]b].
	 */
	private static String quoteBracketedName(String name) {
		return name == null ? null : name.replace("]", "]]");
	}
}
