package com.cybevo.saldeo.sync.provider.commons.domain.common;

/**
 * Version of the source program as the provider reads it, e.g. "2017.1.3"; null when unknown.
 */
public class ProviderVersion {

	private String version;

	public static ProviderVersion createProviderVersion(String version) {
		ProviderVersion providerVersion = new ProviderVersion();
		providerVersion.version = version;
		return providerVersion;
	}
}
