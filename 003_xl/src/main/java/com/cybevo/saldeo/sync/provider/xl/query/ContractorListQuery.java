/*
 * Fetches contractors of the given types for one company and reports whether more remain. callback
 * first counts matching contractors with ContractorCountStatement and reads the fetch size
 * configured for SYNCHRONIZED_CONTRACTORS. It then runs ContractorListStatement with that size and
 * marks the result as having more results when the count exceeds the fetch size.
 */
package com.cybevo.saldeo.sync.provider.xl.query;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderOperation;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.contractor.ProviderParametersWithContractors;
import com.cybevo.saldeo.sync.provider.xl.callback.XlConnectionCallback;
import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;
import com.cybevo.saldeo.sync.provider.xl.statement.ContractorCountStatement;
import com.cybevo.saldeo.sync.provider.xl.statement.ContractorListStatement;

import java.sql.Connection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContractorListQuery extends XlConnectionCallback<ProviderParametersWithContractors> {

    private static final Logger LOG = LoggerFactory.getLogger(ContractorListQuery.class);

    private final String companyProgramId;

    private final ProviderParameters parameters;

    private final List<Byte> contractorTypes;

    /**
     * The type filter and parameters are passed unchanged to both statements, so the count and the
     * list receive the same filter arguments.
     */
    public ContractorListQuery(final XlConnectionParameter connectionParameter, final String companyProgramId, final List<Byte> contractorTypes,
        final ProviderParameters parameters) {
        super(connectionParameter);
        this.companyProgramId = companyProgramId;
        this.parameters = parameters;
        this.contractorTypes = contractorTypes;
    }

    @Override
    protected ProviderParametersWithContractors callback(Connection connection) throws XlProviderException {
        Integer contractorSize = new ContractorCountStatement(connection, companyProgramId, parameters, connectionParameter, contractorTypes).execute();
        int fetchSize = connectionParameter.getFetchSize().getFetchSize(ProviderOperation.SYNCHRONIZED_CONTRACTORS);
        ProviderParametersWithContractors execute = new ContractorListStatement(connection, companyProgramId, parameters, connectionParameter, contractorTypes,
            fetchSize).execute();
        // Example: 250 matching contractors with a fetch size of 100 gives true, while exactly 100
        // gives false, because the comparison is strict.
        execute.setHasMoreResults(contractorSize > fetchSize);
        return execute;
    }

}
