/*
 * Lists every company reachable with the given connection parameters by running
 * CompanyInfoStatement once on the provided connection and returning its list unchanged.
 */
package com.cybevo.saldeo.sync.provider.optima.query;

import com.cybevo.saldeo.sync.provider.commons.domain.company.CompanyInfo;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaConnectionParameter;
import com.cybevo.saldeo.sync.provider.optima.statement.CompanyInfoStatement;
import com.cybevo.saldeo.sync.provider.optima.util.OptimaConnectionCallbackList;

import java.sql.Connection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns list of {@link CompanyInfo} fetched by {@link CompanyInfoStatement}.
 *
 */
public final class CompanyListQuery extends OptimaConnectionCallbackList<CompanyInfo> {
    private static Logger LOG = LoggerFactory.getLogger(CompanyListQuery.class);

    /**
     * Needs no company id, because the statement is driven by the connection parameters alone.
     */
    public CompanyListQuery(OptimaConnectionParameter connParam) {
        super(connParam);
    }

    @Override
    protected List<CompanyInfo> callback(final Connection con) throws OptimaProviderException {
        // The same statement is used by CompanyDetailsQuery and DocumentExportListQuery to check
        // that a company id exists.
        return new CompanyInfoStatement(con, connParam).execute();
    }
}
