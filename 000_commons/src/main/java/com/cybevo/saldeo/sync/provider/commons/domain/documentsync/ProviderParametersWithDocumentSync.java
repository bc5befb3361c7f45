/*
 * Pairs one page of document states with the inherited parameters of the next call. hasMoreResults
 * tells the caller whether another page follows.
 */
package com.cybevo.saldeo.sync.provider.commons.domain.documentsync;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import java.util.List;

/**
 * One page of document states with the parameters of the next call.
 */
public class ProviderParametersWithDocumentSync extends ProviderParameters {

	private List<DocumentSync> documentSyncs;

	/**
	 * Has no getter here; the provider test reads it from the serialized JSON.
	 */
	private boolean hasMoreResults;

	public List<DocumentSync> getDocumentSyncs() {
		return documentSyncs;
	}

	public void setDocumentSyncs(List<DocumentSync> documentSyncs) {
		this.documentSyncs = documentSyncs;
	}

	public void setHasMoreResults(boolean hasMoreResults) {
		this.hasMoreResults = hasMoreResults;
	}
}
