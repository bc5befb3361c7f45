package com.cybevo.saldeo.sync.provider.commons.domain.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cybevo.saldeo.sync.provider.commons.domain.documentsync.ProviderParametersWithDocumentSync;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProviderParametersTest {

	@Test
	void everyWayReadsAndWritesTheOneMap() {
		Map<String, String> map = new HashMap<>();
		ProviderParameters parameters = ProviderParameters.newInstance(map);
		parameters.setLastId("5");
		parameters.put("md5Last", null);
		map.put("lastUpdate", "1000");

		assertEquals("5", map.get("lastId"));
		assertEquals("5", parameters.get("lastId"));
		assertEquals("1000", parameters.getLastUpdate());
		assertNull(parameters.getParameters().get("md5Last"));
		assertEquals(3, parameters.getParameters().size());

		ProviderParametersWithDocumentSync result = new ProviderParametersWithDocumentSync();
		result.getParameters().put("lastId", "7");
		assertEquals("7", result.getLastId());
	}
}
