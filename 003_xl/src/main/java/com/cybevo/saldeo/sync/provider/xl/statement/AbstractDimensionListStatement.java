/*
 * Loads the top-level dimensions of one company database as XlDimension objects, leaving the
 * category condition and the logger to subclasses. The query is formatted from the escaped
 * database name and the subclass filter and run once through the statement context. Each row with
 * a non-blank name becomes one dimension, in WMR_ID order.
 */
package com.cybevo.saldeo.sync.provider.xl.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.xl.callback.XlStatementCallbackList;
import com.cybevo.saldeo.sync.provider.xl.domain.XlDimension;
import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.StatementContext;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Statement returns list of main dimensions
 * 
 *
 */
public abstract class AbstractDimensionListStatement extends XlStatementCallbackList<XlDimension> {

	/**
	 * Selects active top-level (WMR_ParID=0) rows of type 1. WMR_AktywnyOd/Do are day counts from
	 * 1800-12-28 (1800-12-29 is 1), compared with today's count. The start must be today or
	 * before, so a dimension starting today is included. An end of 0 or NULL means open-ended. The
	 * second %s is a raw SQL fragment.
	 */
	private static final String DIMENSIONS_QUERY = "SELECT WMR_ID, WMR_Nazwa, WMR_Opis FROM [%s].CDN.Wymiary "
			+ "WHERE WMR_ParID=0 AND %s AND WMR_Typ=1 AND WMR_Archiwalny=0 "
			+ "AND COALESCE(WMR_AktywnyOd, 0) <= DATEDIFF(DAY, CONVERT(DATETIME, '1800-12-28', 120), CONVERT(DATETIME, CAST(GETDATE() AS DATE), 120)) "
			+ "AND (COALESCE(WMR_AktywnyDo, 0) = 0 OR WMR_AktywnyDo > DATEDIFF(DAY, CONVERT(DATETIME, '1800-12-28', 120), CONVERT(DATETIME, CAST(GETDATE() AS DATE), 120))) "
			+ "ORDER BY WMR_ID";

	protected final Connection connection;
	protected final ProviderParameters parameters;
	protected final XlConnectionParameter connectionParameter;
	/**
	 * Database name, bracket-escaped into the query's first placeholder.
	 */
	protected final String companyProgramId;
	
	/**
	 * Filled from getLogger() while the base constructor runs, before subclass fields are
	 * assigned, so an override must not rely on them.
	 */
	protected final Logger LOG;

	public AbstractDimensionListStatement(Connection connection, ProviderParameters parameters,
			XlConnectionParameter connectionParameter, String companyProgramId) {

		this.connection = connection;
		this.parameters = parameters;
		this.connectionParameter = connectionParameter;
		this.companyProgramId = companyProgramId;
		
		LOG = getLogger();
	}

	/**
	 * Inserted into the WHERE clause verbatim, so it must be a complete SQL condition such as
	 * WMR_Kategoria<>0.
	 */
	protected abstract String getCategoryFilter();
	
	protected abstract org.slf4j.Logger getLogger();

	@Override
	protected List<XlDimension> callback(StatementContext ctx) throws SQLException, XlProviderException {

		List<XlDimension> dimensions = new LinkedList<XlDimension>();
		// Only the database name is escaped; the filter text is used exactly as given.
		String query = String.format(DIMENSIONS_QUERY, escapeIdentifier(companyProgramId), getCategoryFilter());

		LOG.debug("Invoking query for all main dimensions (with type=1): {}", query);

		ctx.setPreparedStatement(connection.prepareStatement(query));
		ctx.setResultSet(ctx.getPreparedStatement().executeQuery());
		ResultSet rs = ctx.getResultSet();

		while (rs.next()) {

			XlDimension dimension = new XlDimension();
			Integer dimensionProgramId = rs.getInt(1);

			String dimensionName = rs.getString(2);
			String dimensionDescription = rs.getString(3);

			// Rows whose name is null, empty or whitespace only are logged and skipped, so a name
			// of "  " yields no dimension.
			if (dimensionProgramId != null && StringUtils.isNotBlank(dimensionName)) {
				dimension.setProgramId(dimensionProgramId);
				dimension.setName(dimensionName);
				dimension.setDescription(dimensionDescription);

				dimensions.add(dimension);
			} else {
				LOG.debug("Dimension has empty programId or name [ {}, {} ]", String.valueOf(dimensionProgramId),
						String.valueOf(dimensionName));
			}

		}

		// Counts only accepted rows, not every row read.
		LOG.debug("Amount of fetched main dimensions = {}", dimensions.size());

		return dimensions;
	}

	private static String escapeIdentifier(String name) {
		// Doubles ']' so a name like x]y stays one identifier as [x]]y].
		return name == null ? null : name.replace("]", "]]");
	}

}
