/*
 * Fetches one company's categories with a single statement on the supplied connection, passing the
 * caller's filter and the all-categories switch straight through to CategoryListStatement.
 */
package com.cybevo.saldeo.sync.provider.optima.query;

import com.cybevo.saldeo.sync.provider.commons.domain.category.ProviderParametersWithCategories;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaConnectionParameter;
import com.cybevo.saldeo.sync.provider.optima.statement.CategoryListStatement;
import com.cybevo.saldeo.sync.provider.optima.util.OptimaConnectionCallback;

import java.sql.Connection;

/**
 * Returns {@link ProviderParametersWithCategories} fetched by {@link CategoryListStatement}.
 */
public final class CategoryListQuery extends OptimaConnectionCallback<ProviderParametersWithCategories> {

    private final String companyProgramId;

    /**
     * Forwarded as is; CheckConnectionQuery builds the same statement with this set to true and a
     * null filter.
     */
    private final boolean synchronizeAllCategories;

    private ProviderParameters parameters;

    public CategoryListQuery(OptimaConnectionParameter connParam, String companyProgramId,
                             ProviderParameters parameters, boolean synchronizeAllCategories) {
        super(connParam);
        this.companyProgramId = companyProgramId;
        this.parameters = parameters;
        this.synchronizeAllCategories = synchronizeAllCategories;
    }

    @Override
    protected ProviderParametersWithCategories callback(final Connection con) throws OptimaProviderException {
        // A new statement is built around the given connection on each call and its result is
        // returned unchanged; nothing is counted or paged here, unlike the article and contractor
        // queries.
        CategoryListStatement categoryListStatement = new CategoryListStatement(con, companyProgramId, parameters,
                synchronizeAllCategories);
        return categoryListStatement.execute();
    }
}
