/*
 * Builds a dimension value's full name by walking up its parent chain in the Wymiary table and
 * putting each parent's name in front. Each execution reads the row whose WMR_ID equals the
 * value's current program parent id. It prepends that row's name and moves the parent id up one
 * level on the same value object. It then runs a fresh instance for the next level. The passed
 * value is changed in place, and the callback result is always null.
 */
package com.cybevo.saldeo.sync.provider.xl.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.xl.callback.XlStatementCallback;
import com.cybevo.saldeo.sync.provider.xl.domain.QueryParameters;
import com.cybevo.saldeo.sync.provider.xl.domain.XlDimensionValue;
import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.StatementContext;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimensionValueParentNameStatement extends XlStatementCallback<String> {

	private static final Logger LOG = LoggerFactory.getLogger(DimensionValueParentNameStatement.class);

	private static final String DIMENSION_VALUE_PARENTS_QUERY = "SELECT WMR_Nazwa, WMR_ParID FROM [%s].CDN.Wymiary WHERE WMR_ID = ?";

	private static final String DIMENSION_NAME_SEPARATOR = ".";

	private final Connection connection;
	private final ProviderParameters parameters;
	private final XlConnectionParameter connectionParameter;
	private final XlDimensionValue value;
	private final String companyProgramId;

	public DimensionValueParentNameStatement(Connection connection, ProviderParameters parameters, XlConnectionParameter connectionParameter,
			XlDimensionValue value, String companyProgramId) {
		super();
		this.connection = connection;
		this.parameters = parameters;
		this.connectionParameter = connectionParameter;
		this.value = value;
		this.companyProgramId = companyProgramId;
	}

	@Override
	protected String callback(StatementContext ctx) throws SQLException, XlProviderException {

		// A null or zero parent id ends the walk, as does a parent row that is not found. Each step
		// reads one parent row and then starts a new statement for the next level, using the
		// parent id now stored on the same value.
		if (value.getProgramParentId() != null && value.getProgramParentId() != 0) {
			LOG.debug("Append name from parent dimension value = {}", value.getProgramParentId().toString());
			String query = String.format(DIMENSION_VALUE_PARENTS_QUERY, companyProgramId);
			ctx.setPreparedStatement(connection.prepareStatement(query));
			ctx.getPreparedStatement().setInt(1, value.getProgramParentId());
			ctx.setResultSet(ctx.getPreparedStatement().executeQuery());
			if (ctx.getResultSet().next()) {
				appendValuesFrom(ctx.getResultSet(), value);
				// Trace: value B with parent 5; row 5 is A with parent 2, giving A.B; row 2 is
				// Root with parent 0, giving Root.A.B only when root names are appendable; parent
				// 0 then ends the walk.
				new DimensionValueParentNameStatement(connection, parameters, connectionParameter, value, companyProgramId).execute();
			}
		} else {
			LOG.debug("Stop walking parent tree. Creating dimension value name from tree has been ended. Created name = {}", value.getName());
		}
		return null;
	}

	/**
	 * The parent id is updated even when the name is not prepended, so the next level is reached
	 * either way.
	 */
	private void appendValuesFrom(ResultSet rs, XlDimensionValue value) throws SQLException {
		String parentName = rs.getString(1);
		// getInt returns 0 for an SQL NULL, so a parent row with no parent id ends the walk just
		// as a root does.
		Integer newParentId = rs.getInt(2);
		if (parentName != null && isParentNameAppendable(newParentId)) {
			value.setName(parentName + DIMENSION_NAME_SEPARATOR + value.getName());
		}
		value.setProgramParentId(newParentId);
	}

	/**
	 * Because && binds tighter than ||, this is true for any non-zero parent id, and for a root
	 * only when the ROOT_NAME_APPENDABLE parameter equals the name of QueryParameters.YES; a
	 * missing parameter does not match.
	 */
	private boolean isParentNameAppendable(int parentId) {
		return parentId != 0 || parentId == 0 && QueryParameters.YES.name().equals(parameters.get(QueryParameters.ROOT_NAME_APPENDABLE.name()));
	}

}
