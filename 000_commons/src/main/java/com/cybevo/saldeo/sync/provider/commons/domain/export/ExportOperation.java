package com.cybevo.saldeo.sync.provider.commons.domain.export;

/**
 * Export operations a provider can offer; their names are what the host receives.
 */
public enum ExportOperation {
	PRE_EXPORT_DOCUMENT,
	EXPORT_DOCUMENT,
	SETTLEMENT_DOCUMENT
}
