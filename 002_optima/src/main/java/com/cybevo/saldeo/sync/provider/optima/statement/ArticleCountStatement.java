/*
 * Counts the CDN.Towary rows with Twr_NieAktywny = 0 in the company database named by
 * companyProgramId, and returns the count as an Integer. When lastId or lastUpdate is set, the
 * base class's filter narrows the count to rows past those bounds, and its values are bound before
 * the query runs.
 */
package com.cybevo.saldeo.sync.provider.optima.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArticleCountStatement extends ArticleOptimaStatementCallback<Integer> {

    private static final String COUNT_QUERY = "select count" + "(Twr_TwrId) from [%s].CDN.Towary where Twr_NieAktywny = 0 ";

    private static final Logger LOG = LoggerFactory.getLogger(ArticleCountStatement.class);

    public ArticleCountStatement(Connection connection, String companyProgramId, ProviderParameters parameters) {
        super(connection,companyProgramId,parameters);
    }

    @Override
    protected String getQueryToCheckConnection() {
        return "";
    }

    @Override
    protected Integer callback() throws SQLException, OptimaProviderException {
        // Placeholders exist only in this branch's SQL, so values are bound only here, after the
        // statement is prepared from the text that holds them.
        if(isParameterSet()) {
            String countQuery = String.format(COUNT_QUERY + getFilterQueryPart(), companyProgramId);

            LOG.debug("Executing query: [" + countQuery + "], companyProgramId: [" + companyProgramId + "]");

            ps = connection.prepareStatement(countQuery);

            setQueryParameters(ps);
        } else {
            String countQuery = String.format(COUNT_QUERY, companyProgramId);

            LOG.debug("Executing query: [" + countQuery + "], companyProgramId: [" + companyProgramId + "]");
            ps = connection.prepareStatement(countQuery);
        }

        resultSet = ps.executeQuery();
        // An aggregate count with no GROUP BY returns exactly one row, so a single next()
        // positions on it.
        resultSet.next();

        return resultSet.getInt(1);
    }

    @Override
    protected Logger getLogger() {
        return LOG;
    }

}
