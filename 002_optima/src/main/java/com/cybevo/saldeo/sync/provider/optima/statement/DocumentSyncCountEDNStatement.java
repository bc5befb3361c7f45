package com.cybevo.saldeo.sync.provider.optima.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Statement created based on connection to company's database and companyPorgramId of this database. Callback return integer values with count of
 * EDN documents accordingly to connection and companyProgramId.
 *
 */
public class DocumentSyncCountEDNStatement extends DocumentSyncEDNStatementCallback<Integer> {

    /**
     * Create new instance of DocumentSyncCountEDNStatement.
     * @param connection - connection to database having access to documents.
     * @param companyProgramId - id of company from which documents are synchronize.
     * @param parameters - parameters  of sync process.
     */
    public DocumentSyncCountEDNStatement(Connection connection, String companyProgramId, ProviderParameters parameters) {
        super(connection, companyProgramId, parameters);
    }

    /**
     * Counts EDN entries with a non-empty EDN_NumerObcy whose later timestamp of creation and
     * modification falls within the last 18 months by the database server clock. The VALUES/max
     * subquery picks the later timestamp and ignores a null one; the last %s takes the filter
     * part.
     */
    private static final String COUNT_QUERY = "SELECT count(*) FROM %s.CDN.EwidDodNag A"
            + " LEFT JOIN %s.CDN.Kontrahenci AS k ON A.EDN_PodID = k.Knt_KntId"
            + " LEFT JOIN %s.CDN.DokDefinicje d ON d.DDf_DDfID = a.EDN_DDfId"
            + " WHERE LEN(EDN_NumerObcy) > 0"
            + " AND (SELECT max(data_mod) FROM (VALUES (A.EDN_TS_Zal), (A.EDN_TS_Mod)) AS updatedate(data_mod)) > DATEADD(MONTH, - 18, GETDATE())"
            + " %s";

    /**
     * Logger for this class. 
     */
    private static final Logger LOG = LoggerFactory.getLogger(DocumentSyncCountEDNStatement.class);

    @Override
    protected Integer callback() throws SQLException, OptimaProviderException {
        // The quoted database name fills the first three %s and getFilterQueryPart() fills the
        // fourth; setQueryParameters then binds its placeholders.
        String databaseName = quoteDatabaseName(companyProgramId);
        StringBuilder countQueryBuilder = new StringBuilder(String.format(COUNT_QUERY, databaseName, databaseName, databaseName, getFilterQueryPart()));
        String countQuery = countQueryBuilder.toString();
        LOG.debug("Executing query: [" + countQuery + "], companyProgramId: [" + companyProgramId + "]");
        ps = connection.prepareStatement(countQuery);
        setQueryParameters(ps);
        resultSet = ps.executeQuery();
        // count(*) always returns exactly one row.
        resultSet.next();
        return resultSet.getInt(1);
    }

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    @Override
    protected String getQueryToCheckConnection() {
        return "";
    }

}
