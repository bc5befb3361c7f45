package com.cybevo.saldeo.sync.provider.commons.domain.document;

/**
 * Outcome of saving documents from Saldeo.
 */
public class DocumentFromSaldeoResult {

	private Long documentAdded;

	public void setDocumentAdded(Long documentAdded) {
		this.documentAdded = documentAdded;
	}
}
