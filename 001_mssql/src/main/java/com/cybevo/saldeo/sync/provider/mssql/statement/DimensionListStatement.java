/*
 * Reads one page of dimension rows for a company and groups them into Dimensions, each with its
 * list of values. Paging is keyset based: rows are sorted by dimension_code and then value_id, and
 * the code and value id of the last row are stored through the base class so the next call can
 * resume after them. The dimension count passed in is compared with the fetch size to decide
 * whether more pages remain, and that decides which continuation keys and dates go into the
 * result. When the parameters carry no last update date, actualLastDate takes its place before the
 * query is built.
 */
package com.cybevo.saldeo.sync.provider.mssql.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.dimension.Dimension;
import com.cybevo.saldeo.sync.provider.commons.domain.dimension.DimensionType;
import com.cybevo.saldeo.sync.provider.commons.domain.dimension.DimensionValue;
import com.cybevo.saldeo.sync.provider.commons.domain.dimension.ProviderParametersWithDimensions;
import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimensionListStatement extends MssqlDimensionStatementCallback<ProviderParametersWithDimensions> {

	private static final Logger LOG = LoggerFactory.getLogger(DimensionListStatement.class);

	private static final String QUERY_WHEN_PARAMETER_NOT_EXIST = "SELECT TOP %d * from [%s].dbo.saldeo_dimensions WHERE %s order by dimension_code, value_id asc";

	/**
	 * Argument order: limit, database, last code, last value id, extra condition, database, last
	 * code, extra condition. For example, last code B and value id 5 give the rows of B with
	 * value_id above 5 followed by the rows with codes after B, limited to the top N.
	 */
	private static final String QUERY_WHEN_PARAMETER_EXIST = "SELECT TOP %d * from (select * from [%s].dbo.saldeo_dimensions where (dimension_code = '%s' and value_id > %s) %s "
			+ " union all  select * from [%s].dbo.saldeo_dimensions where dimension_code > '%s'  %s ) as dimension order by "
			+ " dimension_code, value_id asc";

	private int fetchSize;

	/**
	 * Number of rows still to synchronize, compared with fetchSize to decide whether another page
	 * follows.
	 */
	private int dimensionNumber;

	private String companyProgramId;

	private Connection connection;

	private String actualLastDate;

	public DimensionListStatement(Connection con, String companyProgramId, ProviderParameters parameters, int fetchSize,
			int dimensionNumber, String actualLastDate) {
		super(parameters);
		connection = con;
		this.fetchSize = fetchSize;
		this.dimensionNumber = dimensionNumber;
		this.companyProgramId = companyProgramId;
		this.actualLastDate = actualLastDate;
	}

	@Override
	protected ProviderParametersWithDimensions callback() throws SQLException, MssqlProviderException {

		ProviderParametersWithDimensions result = new ProviderParametersWithDimensions();

		if (!isLastUpdate()) {
			// As in the count statement, the shared parameters receive the actual date when they
			// have no last update date.
			parameters.setLastUpdate(actualLastDate);
		}

		String query = buildQuery(QUERY_WHEN_PARAMETER_EXIST, QUERY_WHEN_PARAMETER_NOT_EXIST, fetchSize,
				companyProgramId);

		LOG.debug("Executing query: [" + query + "], companyProgramId : [" + companyProgramId + "]");

		// Scrollable result set is needed for isLast().
		ps = connection.prepareCall(query, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
		resultSet = ps.executeQuery();

		Map<String, Dimension> mapDimensions = groupingDimensionByDimensionCode(resultSet);

		// The dimensions follow HashMap order; values inside each dimension keep the row order.
		result.setDimensions(getDimensionsFromMap(mapDimensions));

		setupLastParameters(result);

		return result;
	}

	private List<Dimension> getDimensionsFromMap(Map<String, Dimension> mapDimensions) {
		return new ArrayList<Dimension>(mapDimensions.values());
	}

	private Map<String, Dimension> groupingDimensionByDimensionCode(ResultSet resultSet) throws SQLException {
		Map<String, Dimension> map = new HashMap<>();
		while (resultSet.next()) {
			String dimensionCode = resultSet.getString(DimensionField.DIMENSION_CODE.getField());

			// The first row of a code builds the Dimension from that row's dimension columns;
			// later rows with the same code only add values, so name, type and additional code
			// come from the first row.
			if (!map.containsKey(dimensionCode)) {

				List<DimensionValue> valueList = new ArrayList<>();

				Dimension dimension = createDimension(resultSet);

				DimensionValue dimensionValue = createDimensionValue(resultSet);

				valueList.add(dimensionValue);

				dimension.setValues(valueList);

				map.put(dimensionCode, dimension);
			} else {

				DimensionValue dimensionValue = createDimensionValue(resultSet);

				map.get(dimensionCode).getValues().add(dimensionValue);

			}

			// Only the final row records the keyset position; an empty result leaves the stored
			// position unchanged.
			if (resultSet.isLast()) {
				putLastDimensionCode(dimensionCode);
				putLastValueId(resultSet.getString(DimensionField.VALUE_ID.getField()));
			}

		}

		return map;
	}

	private Dimension createDimension(ResultSet resultSet) throws SQLException {

		Dimension dimension = new Dimension();

		dimension.setCode(resultSet.getString(DimensionField.DIMENSION_CODE.getField()));

		dimension.setName(resultSet.getString(DimensionField.DIMENSION_NAME.getField()));

		try {
			// valueOf throws NullPointerException for a null type and IllegalArgumentException for
			// an unknown name; either way the type stays unset and only a debug line is logged.
			dimension.setType(DimensionType.valueOf(resultSet.getString(DimensionField.DIMENSION_TYPE.getField())));
		} catch (IllegalArgumentException | NullPointerException iae) {
			LOG.debug("Incorrect dimension type : [" + resultSet.getString(DimensionField.DIMENSION_TYPE.getField())
					+ "]");
		}

		dimension.setAdditionalCode(resultSet.getString(DimensionField.DIMENSION_ADDITIONAL_CODE.getField()));

		return dimension;
	}

	private DimensionValue createDimensionValue(ResultSet resultSet) throws SQLException {

		DimensionValue dimensionValue = new DimensionValue();

		dimensionValue.setAdditionalCode(resultSet.getString(DimensionField.VALUE_ADDITIONAL_CODE.getField()));

		dimensionValue.setCode(resultSet.getString(DimensionField.VALUE_CODE.getField()));

		dimensionValue.setDescription(resultSet.getString(DimensionField.VALUE_DESCRIPTION.getField()));

		// getBoolean returns false when is_active is SQL NULL.
		dimensionValue.setIsActive(resultSet.getBoolean(DimensionField.IS_ACTIVE.getField()));

		dimensionValue.setProgramId(resultSet.getString(DimensionField.VALUE_PROGRAM_ID.getField()));

		return dimensionValue;
	}

	private void setupLastParameters(ProviderParametersWithDimensions result) {

		// True when more rows remain than fit in this page; for example, 250 remaining with a
		// fetch size of 100 sets the continuation keys, while 80 remaining clears them.
		boolean areDimensionsToSynchronized = this.dimensionNumber > this.fetchSize;

		result.put("lastDimensionCode", areDimensionsToSynchronized ? getLastDimensionCode() : null);

		result.put(LAST_VALUE_ID, areDimensionsToSynchronized ? getLastValueId() : null);

		result.setLastUpdate(getLastUpdate());

		if (!areDimensionsToSynchronized) {

			// Last page: the sync is flagged as finished and the last update date moves to the
			// carried actual date, if one is present.
			result.put(IS_AFTER_SYNCHRONIZED, "true");

			if (isActualDate()) {
				result.setLastUpdate(getActualDate());
			}

			// This call's actual date is stored for the next run.
			result.put(ACTUAL_DATE, this.actualLastDate);

		} else {

			if (isActualDate()) {
				result.put(ACTUAL_DATE, getActualDate());
			}

			// More pages follow, so the incoming finished flag is copied as the text true or
			// false.
			if (isAfterSynchronized()) {
				result.put(IS_AFTER_SYNCHRONIZED, "true");
			} else {
				result.put(IS_AFTER_SYNCHRONIZED, "false");
			}
		}

	}

}
