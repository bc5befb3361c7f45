/*
 * Finds the active level-2 root of the company's cost structure. When a root exists, it is
 * returned as a dimension whose values are the cost structure entries read below that root. The
 * previous lastId and lastUpdate are read from the parameters and passed to the sub-structure
 * statement. After it returns, the highest id and update among the values are written back under
 * the two public keys for the next sync. When no root row is found, null is returned and the
 * parameters are left untouched.
 */
package com.cybevo.saldeo.sync.provider.xl.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.xl.callback.XlStatementCallback;
import com.cybevo.saldeo.sync.provider.xl.domain.XlDimension;
import com.cybevo.saldeo.sync.provider.xl.domain.XlDimensionValue;
import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.StatementContext;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;
import com.cybevo.saldeo.sync.provider.xl.util.XlProviderUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the whole tree of cost structure. Returns it as an {@link XlDimension}.
 * 
 */
public class DimensionCostStructureStatement extends XlStatementCallback<XlDimension> {

	/**
	 * Keys in parameters.getParameters() under which the id and update maximums are stored after a
	 * run.
	 */
	public final static String COST_STRUCTURE_LAST_ID_KEY = "costStructureLastId";
	public final static String COST_STRUCTURE_LAST_UPDATE_KEY = "costStructureLastUpdate";

	private static final Logger LOG = LoggerFactory.getLogger(DimensionCostStructureStatement.class);

	/**
	 * The cost structure is exposed as a dimension.
	 */
	private static final String COST_STRUCTURE_DIMENSION_NAME = "Centrum";
	/**
	 * Description given to the dimension together with its name.
	 */
	private static final String COST_STRUCTURE_DIMENSION_DESC = "Centra zsynchronizowane z programu Comarch ERP XL Vateri";

	/**
	 * Selects the root of cost structure, which:
	 * <ul>
	 * <li>is on level 2,</li>
	 * <li>is type of cost structure and not of projects and so on</li>
	 * <li>is currently active</li>
	 * </ul>
	 */
	private final static String COST_STRUCTURE_QUERY_PARENT = "SELECT FRS_GIDNumer FROM [%s].CDN.FrmStruktura "
			+ "WHERE " + "FRS_StrTyp=1000 AND FRS_Warstwa=2 AND "
			+ "COALESCE(FRS_AktywnyOd, 0) <= DATEDIFF(DAY, CONVERT(DATETIME, '1800-12-28', 120), CONVERT(DATETIME, CAST(GETDATE() AS DATE), 120)) AND "
			+ "(COALESCE(FRS_AktywnyDo, 0) = 0 OR FRS_AktywnyDo > DATEDIFF(DAY, CONVERT(DATETIME, '1800-12-28', 120), CONVERT(DATETIME, CAST(GETDATE() AS DATE), 120)))";

	private final Connection connection;

	private final XlConnectionParameter connectionParameter;

	private final ProviderParameters parameters;

	private final String companyProgramId;

	public DimensionCostStructureStatement(Connection connection, XlConnectionParameter connectionParameter,
			ProviderParameters parameters, String companyProgramId) {
		this.connection = connection;
		this.connectionParameter = connectionParameter;
		this.parameters = parameters;
		this.companyProgramId = companyProgramId;
	}

	@Override
	protected XlDimension callback(StatementContext context) throws SQLException, XlProviderException {

		// Only ']' is doubled, because the id goes inside square brackets; a null id becomes
		// [null].
		String query = String.format(COST_STRUCTURE_QUERY_PARENT,
				companyProgramId == null ? null : companyProgramId.replace("]", "]]"));

		context.setPreparedStatement(connection.prepareStatement(query));

		// Fetch parent of cost structure
		LOG.debug("[companyId={}]: Executing query = {}", companyProgramId, query);

		ResultSet rs = context.getPreparedStatement().executeQuery();
		context.setResultSet(rs);

		XlDimension costStructureDimension = null;
		// Only the first returned row is used; any further qualifying roots are ignored.
		if (rs.next()) {
			costStructureDimension = new XlDimension(COST_STRUCTURE_DIMENSION_NAME, COST_STRUCTURE_DIMENSION_DESC);
			// The root's FRS_GIDNumer becomes the dimension id and, through rootValue, the parent
			// from which the sub-structure statement starts.
			costStructureDimension.setProgramId(rs.getInt(1));

			// Obtain last id and update from previous sync to handle updating
			Integer lastId = XlProviderUtils.getLastId(parameters, COST_STRUCTURE_LAST_ID_KEY, companyProgramId);
			Integer lastUpdate = XlProviderUtils.getLastUpdate(parameters, COST_STRUCTURE_LAST_UPDATE_KEY,
					companyProgramId);

			XlDimensionValue rootValue = new XlDimensionValue();
			rootValue.setProgramId(costStructureDimension.getProgramId());
			// Recursive reading of whole cost structures to sync
			List<XlDimensionValue> values = new DimensionSubCostStructureListStatement(connection, connectionParameter,
					new DimensionSubCostStructureListStatement.SubCostStructureParameters(rootValue, lastId, lastUpdate),
					companyProgramId).execute();
			costStructureDimension.setValues(values);

			// Recalculate last id and update
			for (XlDimensionValue value : values) {
				// Raises the stored maximums to the largest values seen: a stored lastId of 40
				// with value ids 38 and 52 ends at 52.
				if (value.getProgramId() > lastId) {
					lastId = value.getProgramId();
				}
				if (value.getLastUpdate() > lastUpdate) {
					lastUpdate = value.getLastUpdate();
				}
			}

			LOG.debug("[companyId={}]: Amount of new cost structures = {}", companyProgramId, values.size());
			LOG.debug("[companyId={}]: Last id for cost structure = {}", companyProgramId, lastId.toString());
			LOG.debug("[companyId={}]: Last update for cost structure = {}", companyProgramId, lastUpdate.toString());

			// parameters must be non-null on this path because its map is written; both values are
			// stored as decimal text.
			parameters.getParameters().put(COST_STRUCTURE_LAST_ID_KEY, lastId.toString());
			parameters.getParameters().put(COST_STRUCTURE_LAST_UPDATE_KEY, lastUpdate.toString());
		}

		return costStructureDimension;
	}
}
