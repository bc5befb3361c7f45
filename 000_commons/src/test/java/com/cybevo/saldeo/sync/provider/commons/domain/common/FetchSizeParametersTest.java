package com.cybevo.saldeo.sync.provider.commons.domain.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EnumSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FetchSizeParametersTest {

	@Test
	void readsEachOperationsSettingOrGivesTheDefault() {
		Map<String, String> properties = Map.of(
				"SYNCHRONIZED_CONTRACTORS.FETCH_SIZE", "500",
				"SYNCHRONIZED_ARTICLES.FETCH_SIZE", "-3",
				"SYNCHRONIZED_REGISTERS.FETCH_SIZE", "many");
		FetchSizeParameters fetchSize = FetchSizeParameters.newInstance(properties, EnumSet.of(
				ProviderOperation.SYNCHRONIZED_CONTRACTORS, ProviderOperation.SYNCHRONIZED_ARTICLES,
				ProviderOperation.SYNCHRONIZED_REGISTERS, ProviderOperation.SYNCHRONIZED_DIMENSIONS));

		assertEquals(500, fetchSize.getFetchSize(ProviderOperation.SYNCHRONIZED_CONTRACTORS));
		assertEquals(100, fetchSize.getFetchSize(ProviderOperation.SYNCHRONIZED_ARTICLES));
		assertEquals(100, fetchSize.getFetchSize(ProviderOperation.SYNCHRONIZED_REGISTERS));
		assertEquals(100, fetchSize.getFetchSize(ProviderOperation.SYNCHRONIZED_DIMENSIONS));
	}
}
