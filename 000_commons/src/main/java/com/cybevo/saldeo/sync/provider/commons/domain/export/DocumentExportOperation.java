package com.cybevo.saldeo.sync.provider.commons.domain.export;

import java.util.Arrays;
import java.util.List;

/**
 * The export operations a provider runs; created without any, it runs none.
 */
public class DocumentExportOperation {

	private List<ExportOperation> operations;

	public static DocumentExportOperation create(ExportOperation... operations) {
		DocumentExportOperation documentExportOperation = new DocumentExportOperation();
		documentExportOperation.operations = Arrays.asList(operations);
		return documentExportOperation;
	}
}
