/*
 * Represents one exported entry as a map of string parameters. create fills the importRowId and
 * description keys, and getParameters returns the map itself, so a caller can add further keys to
 * it.
 */
package com.cybevo.saldeo.sync.provider.commons.domain.export;

import java.util.HashMap;
import java.util.Map;

/**
 * One exported entry of a company, described by its parameters.
 */
public class DocumentExport {

	private static final String IMPORT_ROW_ID = "importRowId";

	private static final String DESCRIPTION = "description";

	private final Map<String, String> parameters = new HashMap<>();

	public static DocumentExport create(String importRowId, String description) {
		DocumentExport documentExport = new DocumentExport();
		documentExport.parameters.put(IMPORT_ROW_ID, importRowId);
		documentExport.parameters.put(DESCRIPTION, description);
		return documentExport;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}
}
