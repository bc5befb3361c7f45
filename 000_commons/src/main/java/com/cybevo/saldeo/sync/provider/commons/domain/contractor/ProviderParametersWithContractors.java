package com.cybevo.saldeo.sync.provider.commons.domain.contractor;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import java.util.List;

/**
 * One page of contractors with the parameters of the next call.
 */
public class ProviderParametersWithContractors extends ProviderParameters {

	private List<Contractor> contractors;

	private boolean hasMoreResults;

	public void setContractors(List<Contractor> contractors) {
		this.contractors = contractors;
	}

	public void setHasMoreResults(boolean hasMoreResults) {
		this.hasMoreResults = hasMoreResults;
	}
}
