/*
 * Builds the incremental filter for queries on the EDN register and binds its values, keyed on the
 * last modification timestamp and the last EDN id held in the parameters. getFilterQueryPart and
 * setQueryParameters must agree on the order: the timestamp placeholder first, then the id.
 */
package com.cybevo.saldeo.sync.provider.optima.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for edn document sync db workers.
 *
 */
public abstract class DocumentSyncEDNStatementCallback<K> extends DocumentSyncStatementCallback<K> {

	public DocumentSyncEDNStatementCallback(Connection connection, String companyProgramId,
			ProviderParameters parameters) {
		super(connection, companyProgramId, parameters);
	}

	@Override
	protected void setQueryParameters(PreparedStatement preparedStatement) throws SQLException {
		// Placeholders are numbered only for the values present. For example, a blank lastUpdate
		// with lastId "42" binds 42 at position 1.
		if (parameters != null) {
			int position = 1;
			if (StringUtils.isNotBlank(parameters.getLastUpdate())) {
				// lastUpdate is held as epoch milliseconds in a string. A non-numeric value throws
				// NumberFormatException.
				preparedStatement.setTimestamp(position++, new Timestamp(Long.parseLong(parameters.getLastUpdate())));
			}
			if (StringUtils.isNotBlank(parameters.getLastId())) {
				preparedStatement.setInt(position++, Integer.parseInt(parameters.getLastId()));
			}
		}
	}

	@Override
	protected String getFilterQueryPart() {
		String filter = "";

		if (parameters != null) {
			if (StringUtils.isNotBlank(parameters.getLastUpdate())) {
				if (StringUtils.isNotBlank(parameters.getLastId())) {
					// With both values, a row qualifies if it was modified after the timestamp or
					// has a higher id, not only if both hold.
					filter = " (A.EDN_TS_Mod > ? or A.EDN_EDNID > ?)";
				} else {
					filter = " A.EDN_TS_Mod > ?";
				}
			} else {
				if (StringUtils.isNotBlank(parameters.getLastId())) {
					filter = " A.EDN_EDNID > ?";
				}
			}
		}

		// The filter is prefixed with " and " because it is appended after an existing WHERE
		// condition. It is empty when there are no parameters, so no placeholders appear.
		return filter.isEmpty() ? "" : (" and " + filter);
	}
}
