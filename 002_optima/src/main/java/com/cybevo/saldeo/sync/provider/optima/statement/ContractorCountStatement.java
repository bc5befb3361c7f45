package com.cybevo.saldeo.sync.provider.optima.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaContractorTypes;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Statement created based on connection to company database and companyPorgramId of this database. Callback return integer values with count of
 * contractors accordingly to connection and companyProgramId.
 *
 */
public class ContractorCountStatement extends ContractorStatementCallback<Integer> {

    /**
     * Template of query to count contractors in given database.
     */
    private static final String COUNT_QUERY = "select count(kon.Knt_KntId) from [%s].CDN.Kontrahenci as kon where kon.Knt_Nieaktywny = 0";

    /**
     * Create new instance of ContractorCountStatemnt.
     *
     * @param connection       - connection to database.
     * @param companyProgramId - id of company program form which contractors are synchronized.
     * @param parameters       - providers parameters.
     * @param contractorTypes  - optima contractors types to count.
     */
    public ContractorCountStatement(Connection connection, String companyProgramId, ProviderParameters parameters, List<OptimaContractorTypes> contractorTypes) {
        super(connection, companyProgramId, parameters, contractorTypes);
    }

    /**
     * Create logger for the current class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ContractorCountStatement.class);

    /**
     * Counts active contractors with the same filters as ContractorListStatement, but without TOP
     * or ordering.
     */
    @Override
    protected Integer callback() throws SQLException, OptimaProviderException {
        // companyProgramId is used as the database name in the query text.
        StringBuilder countQueryBuilder = new StringBuilder(String.format(COUNT_QUERY, companyProgramId));
        // Create filter part of query.
        countQueryBuilder.append(getFilterQueryPart());
        // Both parts start with " and", so they extend the Knt_Nieaktywny = 0 condition; only the
        // filter part adds placeholders, the type part adds none.
        countQueryBuilder.append(getContractorTypeFilterQueryPart());
        String countQuery = countQueryBuilder.toString();
        LOG.debug("Executing query: [" + countQuery + "], companyProgramId: [" + companyProgramId + "]");
        ps = connection.prepareStatement(countQuery);
        // Binds the placeholders in the order getFilterQueryPart() wrote them.
        setQueryParameters(ps);
        resultSet = ps.executeQuery();
        // A count query always yields exactly one row, so the result of next() is not checked.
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
