/*
 * Builds the incremental filter for the VAT attributes query and binds its placeholders.
 * getFilterQueryPart picks a condition from which of lastUpdate and lastId are set.
 * setQueryParameters must bind values in the same order as the markers that condition contains.
 * When neither value is set, both methods fall back to a timestamp condition bound to eighteen
 * months before now.
 */
package com.cybevo.saldeo.sync.provider.optima.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Class provides filter and parameters of query getting information from Optima.
 * This query is based on VATAtrybutyView table.
 *
 * @see DocumentSyncStatementCallback
 */
public abstract class DocumentSyncVAVStatementCallback<K> extends DocumentSyncStatementCallback<K> {

    /**
     * Constructor.
     *
     * @param connection        connection to database
     * @param companyProgramId  id of company in program, used as database name
     * @param parameters        parameters of synchronization
     */
    public DocumentSyncVAVStatementCallback(Connection connection, String companyProgramId, ProviderParameters parameters) {
        super(connection, companyProgramId, parameters);
    }

    @Override
    protected void setQueryParameters(PreparedStatement preparedStatement) throws SQLException {
        // True in the same cases in which getFilterQueryPart falls back to the timestamp-only
        // filter, so the one marker always gets a value.
        boolean eighteenMonthsBack = false;
        if (!ObjectUtils.isNotEmpty(parameters) || (!StringUtils.isNotBlank(parameters.getLastUpdate()) && !StringUtils.isNotBlank(
            parameters.getLastId()))) {
            eighteenMonthsBack = true;
        }
        // The timestamp is bound first because VAV_TS_Mod comes before VAV_VAVID in the combined
        // filter. With both values set, the timestamp goes to 1 and the id to 2; with only lastId
        // set, the id goes to 1.
        int position = 1;
        if (ObjectUtils.isNotEmpty(parameters) && StringUtils.isNotBlank(parameters.getLastUpdate())) {
            preparedStatement.setTimestamp(position++, new Timestamp(Long.parseLong(parameters.getLastUpdate())));
        }
        if (eighteenMonthsBack) {
            preparedStatement.setTimestamp(position++, new Timestamp(DateUtils.addMonths(new Date(), -18).getTime()));
        }
        if (ObjectUtils.isNotEmpty(parameters) && StringUtils.isNotBlank(parameters.getLastId())) {
            preparedStatement.setLong(position, Long.parseLong(parameters.getLastId()));
        }
    }

    @Override
    protected String getFilterQueryPart() {
        String filter = "";
        if (ObjectUtils.isNotEmpty(parameters)) {
            if (StringUtils.isNotBlank(parameters.getLastUpdate())) {
                if (StringUtils.isNotBlank(parameters.getLastId())) {
                    // A row passes if it is either modified later or has a higher id than the
                    // stored values.
                    filter = " (v.VAV_TS_Mod > ? or v.VAV_VAVID > ?)";
                } else {
                    filter = " v.VAV_TS_Mod > ?";
                }
            } else if (StringUtils.isNotBlank(parameters.getLastId())) {
                filter = " v.VAV_VAVID > ?";
            }
        }
        if (filter.isEmpty()) {
            filter = " v.VAV_TS_Mod > ?";
        }
        // The leading " and " joins the condition to the SALDEO condition in the caller's query.
        return " and " + filter;
    }
}
