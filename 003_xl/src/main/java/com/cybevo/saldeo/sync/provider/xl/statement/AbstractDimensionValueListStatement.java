/*
 * Loads the active dimension values of one company database, optionally only those after a given
 * id, and completes each accepted value with a further per-row statement. Each callback first
 * parses the last id from the provider parameters, builds the query with or without an id filter,
 * binds the id only when the filter was added, then walks the rows. A row becomes an
 * XlDimensionValue only when its id, parent, root and non-blank name are present. Subclasses
 * supply the category filter, the code column, an acceptance check and the logger, and accepted
 * values come back in WMR_ID order.
 */
package com.cybevo.saldeo.sync.provider.xl.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.xl.callback.XlStatementCallbackList;
import com.cybevo.saldeo.sync.provider.xl.domain.XlDimensionValue;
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
 * Statement returns all dimension values
 * 
 *
 */
public abstract class AbstractDimensionValueListStatement extends XlStatementCallbackList<XlDimensionValue> {

	/**
	 * The NOT EXISTS clause drops values of type 2 or 4 that have children, keeping only their
	 * leaves; type 3 rows are kept whether or not they have children. Both database placeholders
	 * take the same escaped name.
	 */
	private static final String DIMENSION_VALUE_QUERY = "SELECT "
			+ "WMR_ID, WMR_ParID, WMR_RootID, WMR_Nazwa, WMR_Opis, WMR_Konto, WMR_Typ "
			+ "FROM [%s].CDN.Wymiary AS w1 "
			+ "WHERE %s AND WMR_Typ IN (2,3,4) AND WMR_Archiwalny=0 "
			+ "AND COALESCE(WMR_AktywnyOd, 0) <= DATEDIFF(DAY, CONVERT(DATETIME, '1800-12-28', 120), CONVERT(DATETIME, CAST(GETDATE() AS DATE), 120)) "
			+ "AND (COALESCE(WMR_AktywnyDo, 0) = 0 OR WMR_AktywnyDo > DATEDIFF(DAY, CONVERT(DATETIME, '1800-12-28', 120), CONVERT(DATETIME, CAST(GETDATE() AS DATE), 120))) "
			+ "AND NOT EXISTS (SELECT w2.WMR_ID FROM [%s].CDN.Wymiary AS w2 "
			+ "WHERE w2.WMR_ParID=w1.WMR_ID AND w1.WMR_Typ in (2,4)) ";
	private static final String ORDER_SUFFIX = "ORDER BY WMR_ID";
	/**
	 * Starts with AND and is appended after the NOT EXISTS clause, so it extends the outer WHERE;
	 * its single ? is parameter 1.
	 */
	private static final String FILTER_DIMENSION_VALUES_BY_LAST_ID = "AND WMR_ID > ? ";

	protected final Connection connection;
	protected final ProviderParameters parameters;
	protected final XlConnectionParameter connectionParameter;
	protected final String companyProgramId;

	protected final Logger LOG;

	/**
	 * Reset and re-parsed on every callback, then read by both query building and binding, which
	 * must agree on whether the ? exists.
	 */
	private Integer lastId;

	public AbstractDimensionValueListStatement(Connection connection, ProviderParameters parameters,
			XlConnectionParameter connectionParameter, String companyProgramId) {

		this.connection = connection;
		this.parameters = parameters;
		this.connectionParameter = connectionParameter;
		this.companyProgramId = companyProgramId;

		LOG = getLogger();
	}

	protected abstract Logger getLogger();

	protected abstract String getCategoryFilter();

	protected abstract boolean isProperToAdd(XlDimensionValue dv) throws XlProviderException;

	protected abstract void setCode(XlDimensionValue value, ResultSet rs);

	@Override
	protected List<XlDimensionValue> callback(StatementContext ctx) throws SQLException, XlProviderException {
		// Must run before buildQuery and invokeQuery, since both branch on lastId.
		initializeLastId();

		String query = buildQuery();
		LOG.debug("Executing query to fetched dimension values = {}", query);

		ResultSet rs = invokeQuery(ctx, query);

		List<XlDimensionValue> dimensionValues = processResults(rs);
		LOG.debug("Amount of fetched dimension values (with type: 2,3,4) = {}", dimensionValues.size());

		return dimensionValues;
	}

	private List<XlDimensionValue> processResults(ResultSet rs) throws SQLException, XlProviderException {

		List<XlDimensionValue> dimensionValues = new LinkedList<XlDimensionValue>();

		while (rs.next()) {
			XlDimensionValue value = getDimensionValue(rs);
			// Null means getDimensionValue rejected the row; the subclass check runs only on
			// complete values.
			if ((value != null) && isProperToAdd((value))) {
				dimensionValues.add(value);
				LOG.debug("Creating dimension vlaue name from parent tree (dimensionValueId={}, name={}).",
						value.getProgramId(), value.getName());
				// One extra statement runs on the same connection for each accepted row while rs
				// is still open; the list holds the same object, so changes that statement makes
				// to it show in the returned list.
				appendNameFromParentToDimensionValueName(value);
			}
		}

		return dimensionValues;
	}

	private ResultSet invokeQuery(StatementContext ctx, String query) throws SQLException {
		ctx.setPreparedStatement(connection.prepareStatement(query));

		// Binds only when buildQuery appended the filter; e.g. lastId 150 yields WMR_ID > 150.
		if (lastId != null) {
			ctx.getPreparedStatement().setInt(1, lastId);
			LOG.debug("Setting filter parameter WMR_ID = {}", lastId);
		}

		ctx.setResultSet(ctx.getPreparedStatement().executeQuery());
		return ctx.getResultSet();
	}

	private void initializeLastId() {
		lastId = null;

		if (parameters.getLastId() != null) {
			try {
				// A value like "abc" is logged and leaves lastId null, so the full list is fetched
				// instead of failing.
				lastId = Integer.parseInt(parameters.getLastId());
			} catch (NumberFormatException e) {
				LOG.debug("Cannot parse lastId={}", parameters.getLastId());
			}
		}
	}

	private String buildQuery() {
		String wmrCategoryFilter = getCategoryFilter();
		String databaseName = escapeIdentifier(companyProgramId);
		StringBuilder query = new StringBuilder(String.format(DIMENSION_VALUE_QUERY, databaseName,
				wmrCategoryFilter, databaseName));

		if (lastId != null) {
			query.append(FILTER_DIMENSION_VALUES_BY_LAST_ID);
		}

		// The ORDER BY always comes last, after the optional filter, so results run in ascending
		// WMR_ID.
		query.append(ORDER_SUFFIX);

		return query.toString();
	}

	private static String escapeIdentifier(String name) {
		return name == null ? null : name.replace("]", "]]");
	}

	private XlDimensionValue getDimensionValue(ResultSet rs) throws SQLException {

		XlDimensionValue value = new XlDimensionValue();
		Integer id = rs.getInt(1);
		if (id != null) {
			value.setProgramId(id);

			Integer parentId = rs.getInt(2);
			if (parentId != null) {
				value.setProgramParentId(parentId);

				Integer rootId = rs.getInt(3);
				if (rootId != null) {
					value.setProgramRootId(rootId);

					String name = rs.getString(4);
					if (StringUtils.isNotBlank(name)) {
						value.setName(name);
						// A blank description is stored as null, e.g. "  " becomes null.
						value.setDescription(StringUtils.trimToNull(rs.getString(5)));

						// The subclass reads its code column from the current row before the type
						// is set from column 7.
						setCode(value, rs);

						value.setType(XlDimensionValue.Type.from(rs.getInt(7)));
					} else {
						LOG.debug("Dimension value with empty name");
						return null;
					}
				} else {
					LOG.debug("Dimension value with empty program_root_id");
					return null;
				}
			} else {
				LOG.debug("Dimension value with empty program_parent_id");
				return null;
			}
		} else {
			LOG.debug("Dimension value with empty program_id");
			return null;
		}

		return value;
	}

	/**
	 * Statement takes dimension value and prepends his parent's name
	 * 
	 * @param value
	 * @throws XlProviderException
	 */
	private void appendNameFromParentToDimensionValueName(XlDimensionValue value) throws XlProviderException {
		new DimensionValueParentNameStatement(connection, parameters, connectionParameter, value, companyProgramId)
				.execute();
	}

}
