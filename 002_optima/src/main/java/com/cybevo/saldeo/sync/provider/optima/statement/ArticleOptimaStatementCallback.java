/*
 * Holds the connection, the company database name and the optional paging parameters for article
 * statements, and turns lastId and lastUpdate into a WHERE fragment plus bound values. Subclasses
 * append getFilterQueryPart() to their SQL, prepare it, then call setQueryParameters. That method
 * binds values in the same order the fragment places its placeholders: timestamp first, then id.
 * Both methods read the same parameters object, so the number of placeholders matches the number
 * of bound values.
 */
package com.cybevo.saldeo.sync.provider.optima.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.optima.util.OptimaStatementSynchronizedQueryCallback;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 *         Abstrakcyjna klasa, która ma rozwiązaną sprawę obsługi warunków
 *         brzegowych wybierania artykułów: lastUpdate/lastId.
 */
public abstract class ArticleOptimaStatementCallback<K> extends
        OptimaStatementSynchronizedQueryCallback<K> {

    protected final Connection connection;

    protected final ProviderParameters parameters;

    protected final String companyProgramId;

    public ArticleOptimaStatementCallback(Connection connection,
            String companyProgramId, ProviderParameters parameters) {
        this.connection = connection;
        this.companyProgramId = companyProgramId;
        this.parameters = parameters;
    }

    /** warunki fitrujące dla artykułów */
    protected String getFilterQueryPart() {
        if (parameters != null) {
            String filterQueryChunk = "";

            if (parameters.getLastId() != null
                    && parameters.getLastUpdate() != null) {

                // With both bounds set, a row qualifies if it was modified after lastUpdate or has
                // a greater id, so both edited older rows and new rows pass.
                filterQueryChunk = " (Twr_TS_Mod > ? or Twr_TwrId > ?)";

            } else if (parameters.getLastUpdate() != null) {

                filterQueryChunk = " Twr_TS_Mod > ?";

            } else if (parameters.getLastId() != null) {

                filterQueryChunk = " Twr_TwrId > ?";

            }
            // The fragment carries its own leading " and ", so it can only follow a WHERE clause
            // that already holds a condition.
            return filterQueryChunk.isEmpty() ? "" : " and "
                    + filterQueryChunk;
        }

        return "";

    }

    protected void setQueryParameters(PreparedStatement preparedStatement)
            throws SQLException {
        if (parameters != null) {
            int parameterPosition = 1;

            if (parameters.getLastUpdate() != null) {
                // lastUpdate must be epoch milliseconds as text and lastId must parse as an int;
                // any other text throws NumberFormatException.
                Timestamp ts = new Timestamp(Long.parseLong(parameters
                        .getLastUpdate()));
                preparedStatement.setTimestamp(parameterPosition++, ts);
            }

            if (parameters.getLastId() != null) {
                preparedStatement.setInt(parameterPosition++,
                        Integer.parseInt(parameters.getLastId()));
            }
        }
    }

    protected boolean isParameterSet() {
        return parameters != null
                && (parameters.getLastId() != null || parameters.getLastUpdate() != null);
    }

}
