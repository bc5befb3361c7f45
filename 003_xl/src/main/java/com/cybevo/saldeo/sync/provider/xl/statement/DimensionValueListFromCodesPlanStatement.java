/*
 * Expands one dimension value into one value per matching analytic account in the company's Konta
 * table. callback puts the company program id into the query as the database name and binds the
 * value's code as a LIKE prefix. Each result row then becomes a new value, built with
 * XlDimensionValue.copyOf from the original, that gets its own code, name and description. The
 * statement and result set are kept on the StatementContext, and rows come back ordered by account
 * code.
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
import org.slf4j.LoggerFactory;

public class DimensionValueListFromCodesPlanStatement extends XlStatementCallbackList<XlDimensionValue> {

	private static final Logger LOG = LoggerFactory.getLogger(DimensionValueListFromCodesPlanStatement.class);

	/**
	 * For each distinct KKS_Konto that matches the prefix, has KKS_Analityka=1 and has
	 * KKS_Archiwalny=0, the inner query keeps only its highest KKS_GIDNumer, so the join returns
	 * one row per account code.
	 */
	private static final String CODES_QUERY = "SELECT k.KKS_Konto, k.KKS_Nazwa, k.KKS_Nazwa2 FROM [%s].CDN.Konta AS k JOIN"
			+ " (SELECT MAX(KKS_GIDNumer) AS max_gid FROM [%s].CDN.Konta "
			+ " WHERE KKS_Konto LIKE ? AND KKS_Analityka=1 AND KKS_Archiwalny=0 GROUP BY KKS_Konto)"
			+ " AS m ON k.KKS_GIDNumer=m.max_gid ORDER BY k.KKS_Konto";

	private final Connection connection;
	private final ProviderParameters parameters;
	private final XlConnectionParameter connectionParameter;
	private final XlDimensionValue valueToMaterialize;
	private final String companyProgramId;

	public DimensionValueListFromCodesPlanStatement(Connection connection, ProviderParameters parameters,
			XlConnectionParameter connectionParameter, XlDimensionValue valueToMaterialize, String companyProgramId) {
		super();
		this.connection = connection;
		this.parameters = parameters;
		this.connectionParameter = connectionParameter;
		this.valueToMaterialize = valueToMaterialize;
		this.companyProgramId = companyProgramId;
	}

	@Override
	protected List<XlDimensionValue> callback(StatementContext ctx) throws SQLException, XlProviderException {
		// Both %s slots take the same id, one for the outer table reference and one for the inner
		// one.
		String query = String.format(CODES_QUERY, companyProgramId, companyProgramId);
		ctx.setPreparedStatement(connection.prepareStatement(query));
		// The pattern matches only codes that continue the value's code after a dash: code 501
		// gives 501-%, which matches 501-01 and 501-02-1 but not 501 or 5011.
		ctx.getPreparedStatement().setString(1, valueToMaterialize.getCode() + "-%");
		LOG.debug("[CompanyProgramId={}] Executing query to materialize: {}", companyProgramId, query);
		LOG.debug("[CompanyProgramId={}] Net Code based on which query should materializing: {}", companyProgramId, valueToMaterialize.getCode());

		ResultSet rs = ctx.getPreparedStatement().executeQuery();
		ctx.setResultSet(rs);
		List<XlDimensionValue> valuesFromCodesPlan = new LinkedList<>();
		while (rs.next()) {
			XlDimensionValue materializedValue = XlDimensionValue.copyOf(valueToMaterialize);
			String code = StringUtils.trimToEmpty(rs.getString(1));
			materializedValue.setCode(code);
			// For example, original name Costs and account code 501-01 give the name Costs.501-01.
			materializedValue.setName(valueToMaterialize.getName() + "." + code);
			StringBuilder description = new StringBuilder();
			description.append(StringUtils.trimToEmpty(rs.getString(2))).append(" ").append(StringUtils.trimToEmpty(rs.getString(3)));
			// The outer trim drops the joining space when a part is empty, so Rent with a null or
			// blank second name gives Rent, not Rent followed by a space.
			materializedValue.setDescription(StringUtils.trimToEmpty(description.toString()));
			valuesFromCodesPlan.add(materializedValue);
		}
		LOG.debug("[CompanyProgramId={}] Amount of fetched subCategories from plan ({}-*): {}", companyProgramId, valueToMaterialize.getCode(), valuesFromCodesPlan.size());
		return valuesFromCodesPlan;
	}

}
