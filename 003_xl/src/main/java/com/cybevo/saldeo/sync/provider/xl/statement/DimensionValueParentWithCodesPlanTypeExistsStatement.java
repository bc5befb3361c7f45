/*
 * Reports whether the value's direct parent in the Wymiary table is a WMR_Typ=4 row. callback
 * returns TRUE when such a row exists and FALSE otherwise, and in the TRUE case it logs that
 * materializing the category is skipped.
 */
package com.cybevo.saldeo.sync.provider.xl.statement;

import com.cybevo.saldeo.sync.provider.xl.callback.XlStatementCallback;
import com.cybevo.saldeo.sync.provider.xl.domain.XlDimensionValue;
import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.StatementContext;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimensionValueParentWithCodesPlanTypeExistsStatement extends XlStatementCallback<Boolean> {

    private static final Logger LOG = LoggerFactory.getLogger(DimensionValueParentWithCodesPlanTypeExistsStatement.class);

    /**
     * Only whether a row exists decides the result; the WMR_ID and WMR_Nazwa columns are read just
     * for the log lines.
     */
    private static final String DIMENSION_VALUE_PARENT_STATEMENT = "SELECT WMR_ID, WMR_Nazwa FROM %s.CDN.Wymiary WHERE WMR_ID=? AND WMR_Typ=4";

    private final Connection connection;
    private final XlConnectionParameter connectionParameter;
    private final XlDimensionValue value;
    private final String companyProgramId;

    public DimensionValueParentWithCodesPlanTypeExistsStatement(Connection connection, XlConnectionParameter connectionParameter, XlDimensionValue value,
            String companyProgramId) {

        this.connection = connection;
        this.connectionParameter = connectionParameter;
        this.value = value;
        this.companyProgramId = companyProgramId;
    }

    @Override
    protected Boolean callback(StatementContext ctx) throws SQLException, XlProviderException {
        String query = String.format(DIMENSION_VALUE_PARENT_STATEMENT, companyProgramId);
        ctx.setPreparedStatement(connection.prepareStatement(query));
        // getProgramParentId() is unboxed for setInt, so the value must have a non-null parent id
        // or a NullPointerException is thrown before the query runs.
        ctx.getPreparedStatement().setInt(1, value.getProgramParentId());
        ResultSet rs = ctx.getPreparedStatement().executeQuery();
        ctx.setResultSet(rs);
        if (rs.next()) {
            LOG.debug("Found category from codes plan for: id={}, name={}", String.valueOf(rs.getInt(1)), rs.getString(2));
            LOG.debug("Skipping materializing category: id={}, name={}", value.getProgramId().toString(), value.getName());
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

}
