package com.cybevo.saldeo.sync.provider.commons.domain.common;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Page size of each operation, read from the setting &lt;OPERATION_NAME&gt;.FETCH_SIZE, e.g.
 * SYNCHRONIZED_CONTRACTORS.FETCH_SIZE=500. An absent setting, or one that is not a whole number,
 * gives DEFAULT_FETCH_SIZE.
 */
public class FetchSizeParameters {

	private static final String FETCH_SIZE_SUFFIX = ".FETCH_SIZE";

	private static final int DEFAULT_FETCH_SIZE = 100;

	private final Map<ProviderOperation, Integer> fetchSizes = new EnumMap<>(ProviderOperation.class);

	public static FetchSizeParameters newInstance(Map<String, String> properties, Set<ProviderOperation> operations) {
		FetchSizeParameters fetchSizeParameters = new FetchSizeParameters();
		for (ProviderOperation operation : operations) {
			fetchSizeParameters.fetchSizes.put(operation, NumberUtils.toInt(properties.get(operation.name() + FETCH_SIZE_SUFFIX), DEFAULT_FETCH_SIZE));
		}
		return fetchSizeParameters;
	}

	public int getFetchSize(ProviderOperation operation) {
		return fetchSizes.get(operation);
	}

	@Override
	public String toString() {
		return fetchSizes.toString();
	}
}
