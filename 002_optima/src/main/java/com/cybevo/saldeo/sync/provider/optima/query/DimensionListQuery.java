/*
 * Fetches the employee dimensions of one company with a single statement on the supplied
 * connection.
 */
package com.cybevo.saldeo.sync.provider.optima.query;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.dimension.ProviderParametersWithDimensions;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaConnectionParameter;
import com.cybevo.saldeo.sync.provider.optima.statement.EmployeeDimensionListStatement;
import com.cybevo.saldeo.sync.provider.optima.util.OptimaConnectionCallback;

import java.sql.Connection;
import java.util.HashMap;

/**
 * Returns {@link ProviderParametersWithDimensions} fetched by {@link EmployeeDimensionListStatement}.
 */
public class DimensionListQuery extends OptimaConnectionCallback<ProviderParametersWithDimensions> {
    private final ProviderParameters parameters;
    private final String companyProgramId;

    /**
     * Unlike the sibling queries, this constructor takes the parameters before the company id.
     */
    public DimensionListQuery(OptimaConnectionParameter connectionParameters, ProviderParameters parameters,
                              String companyProgramId) {
        super(connectionParameters);

        // A null filter is replaced with parameters built from an empty map, so the statement
        // always receives a non-null object; a supplied object is kept as is.
        if (parameters != null) {
            this.parameters = parameters;
        } else {
            this.parameters = ProviderParameters.newInstance(new HashMap<>());
        }
        this.companyProgramId = companyProgramId;
    }

    @Override
    protected ProviderParametersWithDimensions callback(Connection con) throws OptimaProviderException {
        // The result is returned as produced, with no counting or paging here.
        return new EmployeeDimensionListStatement(con, companyProgramId, parameters).execute();
    }
}
