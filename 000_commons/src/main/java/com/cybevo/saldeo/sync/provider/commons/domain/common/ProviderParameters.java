package com.cybevo.saldeo.sync.provider.commons.domain.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters handed between the host and a provider from one call to the next. Everything,
 * lastId and lastUpdate included, lives in the one string map, which takes null values.
 */
public class ProviderParameters {

	private static final String LAST_ID = "lastId";

	private static final String LAST_UPDATE = "lastUpdate";

	protected Map<String, String> parameters = new HashMap<>();

	/**
	 * Wraps the given map, which is not copied: what is put here is put there.
	 */
	public static ProviderParameters newInstance(Map<String, String> parameters) {
		ProviderParameters providerParameters = new ProviderParameters();
		providerParameters.parameters = parameters;
		return providerParameters;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public String get(String key) {
		return parameters.get(key);
	}

	public String put(String key, String value) {
		return parameters.put(key, value);
	}

	public String getLastId() {
		return parameters.get(LAST_ID);
	}

	public void setLastId(String lastId) {
		parameters.put(LAST_ID, lastId);
	}

	/**
	 * The time of the newest row sent, as text in each provider's own form.
	 */
	public String getLastUpdate() {
		return parameters.get(LAST_UPDATE);
	}

	public void setLastUpdate(String lastUpdate) {
		parameters.put(LAST_UPDATE, lastUpdate);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + parameters;
	}
}
