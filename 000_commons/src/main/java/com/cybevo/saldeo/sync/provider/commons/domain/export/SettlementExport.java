package com.cybevo.saldeo.sync.provider.commons.domain.export;

import java.util.Map;

/**
 * Settlement data of a company, described by its parameters.
 */
public class SettlementExport {

	private final Map<String, String> parameters;

	public SettlementExport(Map<String, String> parameters) {
		this.parameters = parameters;
	}
}
