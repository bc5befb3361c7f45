package com.cybevo.saldeo.sync.provider.commons.domain.dimension;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import java.util.List;

/**
 * Dimensions with the parameters of the next call; no list until one is set.
 */
public class ProviderParametersWithDimensions extends ProviderParameters {

	private List<Dimension> dimensions;

	private boolean hasMoreResults;

	public List<Dimension> getDimensions() {
		return dimensions;
	}

	public void setDimensions(List<Dimension> dimensions) {
		this.dimensions = dimensions;
	}

	public void setHasMoreResults(boolean hasMoreResults) {
		this.hasMoreResults = hasMoreResults;
	}
}
