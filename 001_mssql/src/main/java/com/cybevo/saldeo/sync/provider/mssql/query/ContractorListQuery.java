/*
 * Reads one page of a company's contractors over a given connection, or returns an empty, finished
 * result when the operation status is NO. Otherwise a count statement runs first, then the listing
 * with the fetch size configured for SYNCHRONIZED_CONTRACTORS, and the count decides whether more
 * pages remain.
 */
package com.cybevo.saldeo.sync.provider.mssql.query;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderOperation;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.contractor.ProviderParametersWithContractors;
import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlConnectionParameter;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlProviderOperationSupportOperationStatus;
import com.cybevo.saldeo.sync.provider.mssql.statement.ContractorCountStatement;
import com.cybevo.saldeo.sync.provider.mssql.statement.ContractorListStatement;
import com.cybevo.saldeo.sync.provider.mssql.util.MssqlConnectionCallback;

import java.sql.Connection;
import java.util.Collections;

/**
 * Class reads contractors of the company with id passed as argument. 
 *
 */
public class ContractorListQuery extends MssqlConnectionCallback<ProviderParametersWithContractors> {
	
	private ProviderParameters providerParameters;
	
	private String companyProgramId;
	
	/**
	 * Only NO skips the database; YES and UNKNOWN both run the count and listing.
	 */
	private MssqlProviderOperationSupportOperationStatus status;
	
	/**
	 * @param connParam
	 * @param status
	 * @param providerParameters
	 * @param companyProgramId
	 */
	public ContractorListQuery(
			final MssqlConnectionParameter connParam, 
			final MssqlProviderOperationSupportOperationStatus status,
			final ProviderParameters providerParameters, final String companyProgramId) {
		super(connParam);
		this.providerParameters = providerParameters;
		this.companyProgramId = companyProgramId;
		this.status = status;		
	}

	/**
	 * @return read contractors, empty if the operation is not supported.
	 * @throws MssqlProviderException in case of problems during query execution.
	 */		
	@Override
	protected ProviderParametersWithContractors callback(Connection con) throws MssqlProviderException {
		if (status.isNo()) {
			return createEmptyResults();
		}
		// The count statement, unlike the listing, also receives the connection parameters; its
		// result must not be null, as it is unboxed in the comparison below.
		Integer contractorsSize = new ContractorCountStatement(con, this.connParam, providerParameters, companyProgramId).execute();
		int fetchSize = this.connParam.getFetchSizeParameters().getFetchSize(ProviderOperation.SYNCHRONIZED_CONTRACTORS);
		ProviderParametersWithContractors execute = new ContractorListStatement(con, companyProgramId, providerParameters, fetchSize).execute();
		// True only when the count exceeds the page size: 101 contractors with fetch size 100
		// gives true, 100 gives false.
		execute.setHasMoreResults(contractorsSize > fetchSize);

		return execute;
	}

	/**
	 * Empty contractor list and hasMoreResults false, so callers stop paging.
	 */
	private ProviderParametersWithContractors createEmptyResults() {
		ProviderParametersWithContractors providerParametersWithContractors = new ProviderParametersWithContractors();
		providerParametersWithContractors.setContractors(Collections.emptyList());
		providerParametersWithContractors.setHasMoreResults(false);
		return providerParametersWithContractors;
	}
	
	
}
