package com.cybevo.saldeo.sync.provider.commons.domain.common;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Page size of each operation, read from the setting &lt;OPERATION_NAME&gt;.FETCH_SIZE, e.g.
 * SYNCHRONIZED_CONTRACTORS.FETCH_SIZE=500. An absent setting, or one that is not a positive whole
 * number, gives DEFAULT_FETCH_SIZE.
 */
public class FetchSizeParameters {

	private static final String FETCH_SIZE_SUFFIX = ".FETCH_SIZE";

	private static final int DEFAULT_FETCH_SIZE = 100;

	private final Map<ProviderOperation, Integer> fetchSizes = new EnumMap<>(ProviderOperation.class);

	public static FetchSizeParameters newInstance(Map<String, String> properties, Set<ProviderOperation> operations) {
		FetchSizeParameters fetchSizeParameters = new FetchSizeParameters();
		for (ProviderOperation operation : operations) {
			int fetchSize = NumberUtils.toInt(StringUtils.trim(properties.get(operation.name() + FETCH_SIZE_SUFFIX)), DEFAULT_FETCH_SIZE);
			fetchSizeParameters.fetchSizes.put(operation, fetchSize > 0 ? fetchSize : DEFAULT_FETCH_SIZE);
		}
		return fetchSizeParameters;
	}

	public int getFetchSize(ProviderOperation operation) {
		return fetchSizes.getOrDefault(operation, DEFAULT_FETCH_SIZE);
	}

	@Override
	public String toString() {
		return fetchSizes.toString();
	}
}
