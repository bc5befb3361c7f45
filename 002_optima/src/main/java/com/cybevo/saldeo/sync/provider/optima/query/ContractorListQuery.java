/*
 * Answers a contractor request in two steps on one connection. It first counts the contractors
 * matching the caller's parameters and the requested types, then fetches up to the page size
 * configured for contractors. The count is used only to set the flag on the returned page.
 */
package com.cybevo.saldeo.sync.provider.optima.query;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderOperation;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.contractor.ProviderParametersWithContractors;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaConnectionParameter;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaContractorTypes;
import com.cybevo.saldeo.sync.provider.optima.statement.ContractorCountStatement;
import com.cybevo.saldeo.sync.provider.optima.statement.ContractorListStatement;
import com.cybevo.saldeo.sync.provider.optima.util.OptimaConnectionCallback;

import java.sql.Connection;
import java.util.List;

/**
 * Returns {@link ProviderParametersWithContractors} limited to the configured fetch size, telling whether more
 * contractors remain.
 */
public final class ContractorListQuery extends OptimaConnectionCallback<ProviderParametersWithContractors> {

    private ProviderParameters parameters;

    private String companyProgramId;

    /**
     * Passed to both the count and the list statement, so the total and the page are computed over
     * the same types.
     */
    private List<OptimaContractorTypes> contractorTypes;

    public ContractorListQuery(OptimaConnectionParameter connParam, String companyProgramId,
                               ProviderParameters parameters,
                               List<OptimaContractorTypes> contractorTypes) {
        super(connParam);
        this.companyProgramId = companyProgramId;
        this.parameters = parameters;
        this.contractorTypes = contractorTypes;
    }

    @Override
    protected ProviderParametersWithContractors callback(final Connection con) throws OptimaProviderException {
        // The count runs before the fetch on the same connection and is needed only for the flag
        // set below.
        Integer contractorSize = new ContractorCountStatement(con, companyProgramId, parameters, contractorTypes)
                .execute();
        // Page size for the contractor operation, looked up separately from the article page size.
        int fetchSize = connParam.getFetchSize().getFetchSize(ProviderOperation.SYNCHRONIZED_CONTRACTORS);
        ProviderParametersWithContractors execute = new ContractorListStatement(con, companyProgramId, parameters,
                contractorTypes, fetchSize).execute();
        // The comparison is strict: with 40 contractors and a page of 40 the flag is false, and
        // with 41 it is true.
        execute.setHasMoreResults(contractorSize > fetchSize);
        return execute;
    }
}
