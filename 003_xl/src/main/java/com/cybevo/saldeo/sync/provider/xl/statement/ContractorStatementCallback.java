package com.cybevo.saldeo.sync.provider.xl.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.xl.callback.XlStatementCallback;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;
import com.cybevo.saldeo.sync.provider.xl.util.XlProviderUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;

/**
 * Represents the base logic for SQL statement handling the contractor list.
 * 
 */
public abstract class ContractorStatementCallback<K> extends XlStatementCallback<K> {

	protected final Connection connection;

	protected final String companyProgramId;

	protected final ProviderParameters parameters;

	protected final XlConnectionParameter connectionParameter;

	protected final List<Byte> contractorTypes;

	/**
	 * Creates new instance of {@link ContractorStatementCallback}.
	 * 
	 * @param connection
	 *            jdbc connection, can't be {@code null}
	 * @param companyProgramId
	 *            company id, can't be {@code null} or empty
	 * @param parameters
	 *            filtering parameters
	 * @param connectionParameter
	 *            connection parameters
	 * @param contractorTypes
	 *            contractor types
	 */
	public ContractorStatementCallback(Connection connection, String companyProgramId, ProviderParameters parameters,
			XlConnectionParameter connectionParameter, List<Byte> contractorTypes) {
		super();
		this.connection = connection;
		this.companyProgramId = companyProgramId;
		this.parameters = parameters;
		this.connectionParameter = connectionParameter;
		this.contractorTypes = contractorTypes;
	}

	/**
	 * Prepares filter part of query performing contractors filtering.
	 * 
	 * @return filter part of query
	 */
	protected String getFilterQueryPart() {
		// The placeholders are emitted in the order lastUpdate, then lastId, and
		// setQueryParameters must bind them in that order. With both set, a row qualifies by
		// either a newer modification or a higher id.
		String filterQueryChunk = "";

		// Check if any filtering parameters are set and make respective placeholders which will be filled
		// by setQueryParameters
		if (parameters != null) {
			if (parameters.getLastUpdate() != null) {
				filterQueryChunk = "Knt_LastModL > ?";

				if (parameters.getLastId() != null) {
					filterQueryChunk = "(" + filterQueryChunk + " OR Knt_GIDNumer > ?)";
				}
			} else {
				if (parameters.getLastId() != null) {
					filterQueryChunk = " Knt_GIDNumer > ?";
				}
			}
		}

		// contractorTypes must not be null, and an empty list means no type filter. Types go in as
		// literals, so the number of placeholders depends only on parameters. For lastUpdate,
		// lastId and types [8,16] the result is "WHERE (Knt_LastModL > ? OR Knt_GIDNumer > ?) AND
		// (Knt_Typ=8 OR Knt_Typ=16)".
		if (!contractorTypes.isEmpty()) {
			if (!filterQueryChunk.isEmpty()) {
				filterQueryChunk += " AND";
			}
			filterQueryChunk += " (Knt_Typ=" + contractorTypes.get(0).toString();
			for (int i = 1; i < contractorTypes.size(); i++) {
				filterQueryChunk += " OR Knt_Typ=" + contractorTypes.get(i).toString();
			}
			filterQueryChunk += ")";
		}

		if (!filterQueryChunk.isEmpty()) {
			filterQueryChunk = "WHERE " + filterQueryChunk;
		}

		return filterQueryChunk;
	}

	/**
	 * Sets filtering parameters on {@code preparedStatement}.
	 * 
	 * @param preparedStatement
	 *            prepared statement to set parameters, can't be {@code null}
	 * @throws SQLException
	 *             If something strange happened
	 */
	protected void setQueryParameters(PreparedStatement preparedStatement) throws SQLException {
		// The position advances only for set values, so lastId binds at 1 or 2, matching
		// getFilterQueryPart. lastUpdate is converted from milliseconds to the XL long date.
		// Non-numeric values throw NumberFormatException.
		if (parameters != null) {
			// Set parameters of filtering
			int parameterPosition = 1;
			if (parameters.getLastUpdate() != null) {
				Long lastUpdate = Long.parseLong(parameters.getLastUpdate());
				preparedStatement.setInt(parameterPosition++, XlProviderUtils.getXlLongDateFromMillis(lastUpdate));
				getLogger().debug("Setting filter parameter Knt_LastModL = {}",
						XlProviderUtils.getXlLongDateFromMillis(lastUpdate));
			}
			if (parameters.getLastId() != null) {
				preparedStatement.setInt(parameterPosition++, Integer.parseInt(parameters.getLastId()));
				getLogger().debug("Setting filter parameter Knt_GIDNumer = {}", parameters.getLastId());
			}
		}
	}

	/**
	 * Returns instance of logger.
	 * 
	 * @return logger; can not be {@code null}
	 */
	protected abstract Logger getLogger();
}
