/*
 * Carries one document's state as read back from the source program: its identifiers, number,
 * guid, description, numbering type, accounting number, issue date and status. Values go in only
 * through setters. Callers see them through field-level serialization, and the provider test reads
 * each field from the JSON under its own name.
 */
package com.cybevo.saldeo.sync.provider.commons.domain.documentsync;

import java.util.Date;

/**
 * State of a document in the source program.
 */
public class DocumentSync {

	private String saldeoId;

	private String contractorProgramId;

	private String documentNumber;

	private String guid;

	private String description;

	private String numberingType;

	private String accountDocumentNumber;

	private Date issueDate;

	/**
	 * One of INTRODUCED or BOOKED, or null until set, as it comes back in the provider test's
	 * sample.
	 */
	private DocumentSyncStatus documentStatus;

	public void setSaldeoId(String saldeoId) {
		this.saldeoId = saldeoId;
	}

	public void setContractorProgramId(String contractorProgramId) {
		this.contractorProgramId = contractorProgramId;
	}

	public void setDocumentNumber(String documentNumber) {
		this.documentNumber = documentNumber;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setNumberingType(String numberingType) {
		this.numberingType = numberingType;
	}

	public void setAccountDocumentNumber(String accountDocumentNumber) {
		this.accountDocumentNumber = accountDocumentNumber;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	public void setDocumentStatus(DocumentSyncStatus documentStatus) {
		this.documentStatus = documentStatus;
	}
}
