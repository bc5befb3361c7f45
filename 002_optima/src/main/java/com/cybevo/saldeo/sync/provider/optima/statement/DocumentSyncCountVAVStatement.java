/*
 * Counts the rows of the VAT attribute view that carry the SALDEO code, joined to contractors,
 * categories, KPR entries, VAT headers and decree headers in the company's database. The inherited
 * filter part is appended to the WHERE clause, and the inherited parameter binding fills its
 * placeholders before a single count is read back.
 */
package com.cybevo.saldeo.sync.provider.optima.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Count all records that comes from executed query. Documents are filtered by
 * the filter part of the query. Result type is {@link Integer}
 *
 */
public class DocumentSyncCountVAVStatement extends DocumentSyncVAVStatementCallback<Integer> {

	public DocumentSyncCountVAVStatement(Connection connection, String companyProgramId, ProviderParameters parameters) {
		super(connection, companyProgramId, parameters);
	}

	private static final Logger LOG = LoggerFactory.getLogger(DocumentSyncCountVAVStatement.class);

	/**
	 * The first six %s take the quoted database name for each table prefix. The seventh takes the
	 * filter part, which must either be empty or start with its own connector, since it directly
	 * follows the SALDEO condition.
	 */
	private static final String COUNT_QUERY = "select count(*) from %s.CDN.VATAtrybutyView as v "
			+ "left join %s.CDN.Kontrahenci as k on v.VAV_PodID = k.Knt_KntId "
			+ "left join %s.CDN.Kategorie as kat on v.VAV_KatID = kat.Kat_KatID " 
			+ "left join %s.CDN.ZapisyKPR as kpr on v.VAV_KpRID = kpr.KPR_KPRID "
			+ "left join %s.CDN.VatNag as vat on v.VAV_VaNID = vat.VaN_VaNID "
			+ "left join %s.CDN.DekretyNag as dek on v.VAV_DekID = dek.DeN_DeNId " + "where VAV_DeAKod ='SALDEO' %s";

	@Override
	protected String getQueryToCheckConnection() {
		return "";
	}

	@Override
	protected Integer callback() throws SQLException, OptimaProviderException {
		String databaseName = quoteDatabaseName(companyProgramId);
		// The filter text and the parameters bound by setQueryParameters come from the same
		// inherited parameters, so their placeholders line up.
		StringBuilder countQueryBuilder = new StringBuilder(String.format(COUNT_QUERY, databaseName,
				databaseName, databaseName, databaseName, databaseName, databaseName,
				getFilterQueryPart()));
		String countQuery = countQueryBuilder.toString();
		LOG.debug("Executing query: [" + countQuery + "], companyProgramId: [" + companyProgramId + "]");

		ps = connection.prepareStatement(countQuery);
		setQueryParameters(ps);
		resultSet = ps.executeQuery();
		// A count(*) query without GROUP BY always returns exactly one row, so next() is not
		// checked.
		resultSet.next();
		return resultSet.getInt(1);
	}

	@Override
	protected Logger getLogger() {
		return LOG;
	}
}
