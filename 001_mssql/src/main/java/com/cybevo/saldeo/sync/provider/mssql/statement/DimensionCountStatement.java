/*
 * Counts the dimension rows still to be synchronized for one company and returns that number. When
 * the parameters carry no last update date, actualLastDate is written into them first, and the
 * base class's buildCountQuery then chooses between the two templates and fills them in.
 */
package com.cybevo.saldeo.sync.provider.mssql.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimensionCountStatement extends MssqlDimensionStatementCallback<Integer> {

	private static final String QUERY_WHEN_PARAMETER_NOT_EXIST = "SELECT count(*) FROM [%s].dbo.saldeo_dimensions where %s";

	/**
	 * Resumes after a saved position: rows with the same dimension_code and a larger value_id,
	 * plus all rows with a later code, which matches the dimension_code then value_id order used
	 * for paging. The trailing slots take extra conditions.
	 */
	private static final String QUERY_WHEN_PARAMETER_EXIST = "select count(*) from ( select * from [%s].dbo.saldeo_dimensions where (dimension_code = '%s' and value_id > %s %s)"
			+ "  union all  select * from [%s].dbo.saldeo_dimensions where dimension_code > '%s' %s) as dimension ";

	private static final Logger LOG = LoggerFactory.getLogger(DimensionCountStatement.class);

	private String companyProgramId;

	private Connection con;

	private String actualLastDate;

	public DimensionCountStatement(Connection conn, String companyProgramId, ProviderParameters providerParameters,
			String actualLastDate) {
		super(providerParameters);
		this.con = conn;
		this.actualLastDate = actualLastDate;
		this.companyProgramId = companyProgramId;

	}

	@Override
	protected Integer callback() throws SQLException, MssqlProviderException {

		if (!isLastUpdate()) {
			// This changes the shared parameters object, so the caller also sees the date.
			parameters.setLastUpdate(actualLastDate);
		}

		String countQuery = buildCountQuery(QUERY_WHEN_PARAMETER_EXIST, QUERY_WHEN_PARAMETER_NOT_EXIST, companyProgramId);

		LOG.debug("Executing query: [" + countQuery + "], companyProgramId : [" + companyProgramId + "]");

		ps = con.prepareStatement(countQuery);

		ResultSet resultSet = ps.executeQuery();

		// count(*) yields exactly one row, so the cursor is moved once and its first column read.
		resultSet.next();

		return resultSet.getInt(1);
	}
}
