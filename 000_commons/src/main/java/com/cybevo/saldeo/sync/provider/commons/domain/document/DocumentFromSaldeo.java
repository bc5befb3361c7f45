/*
 * Holds one document that Saldeo sends for saving in the source program. The class has getters
 * only and no code here assigns a field, so every value arrives through means outside this class.
 * Each getter returns the stored field itself: Date objects and lists are shared, not copied.
 * Object-typed fields may be null, while the primitive flags read false when never set.
 */
package com.cybevo.saldeo.sync.provider.commons.domain.document;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * A document sent from Saldeo to be saved in the source program.
 */
public class DocumentFromSaldeo {

	/**
	 * A Long rather than long, so a missing id shows as null and unboxing it throws
	 * NullPointerException.
	 */
	private Long documentId;

	private String number;

	/**
	 * java.util.Date is mutable and getIssueDate returns this same instance, so changing it
	 * changes the document. The same holds for the other date fields.
	 */
	private Date issueDate;

	private Date saleDate;

	private Date paymentDate;

	private Date receiveDate;

	private String category;

	private String description;

	private String registry;

	/**
	 * month and year are boxed and may be null; callers must check before unboxing.
	 */
	private Integer month;

	private Integer year;

	/**
	 * Primitive, so false when unset. The correctiveInvoiceNumber and correctiveInvoiceDate fields
	 * that follow carry the corrected invoice's details.
	 */
	private boolean corrective;

	private String correctiveInvoiceNumber;

	private Date correctiveInvoiceDate;

	/**
	 * Boolean with three states: true, false, or null when not given. An unchecked unboxing of
	 * null throws NullPointerException.
	 */
	private Boolean cashBasis;

	/**
	 * A currency code in the ISO 4217 form the name gives, such as "EUR".
	 */
	private String currencyIso4217;

	/**
	 * BigDecimal keeps exact decimal values. Compare them with compareTo, since equals also
	 * compares scale, so 4.20 is not equal to 4.2.
	 */
	private BigDecimal currencyRate;

	private BigDecimal currencyFactor;

	private String currencyTable;

	private Date currencyDate;

	/**
	 * The contractor can be identified by program id, by NIP or by Saldeo id; any of the three may
	 * be null.
	 */
	private String contractorProgramId;

	private String contractorNip;

	private Long contractorId;

	private String contractorFullName;

	private String contractorShortName;

	private String contractorStreet;

	private String contractorPostcode;

	private String contractorCity;

	/**
	 * A two-letter ISO 3166-1 alpha-2 code, such as "PL".
	 */
	private String contractorCountryIso3166a2;

	/**
	 * BigDecimal, so the total carries no binary rounding error.
	 */
	private BigDecimal sum;

	private String paymentType;

	private String fileDownloadUrl;

	private String filename;

	private String queueUser;

	private String bankAccount;

	private Long documentTypeId;

	private String documentName;

	private String documentShortName;

	private String documentType;

	private String stage;

	private String classification;

	/**
	 * The four booleans from here default to false when unset.
	 */
	private boolean contractorSupplier;

	private boolean contractorCustomer;

	private boolean documentPaid;

	private boolean mpp;

	private String nipCountryCode;

	/**
	 * The list fields from here have no defaults, so each may be null; callers must check before
	 * iterating.
	 */
	private List<VatRegistry> vatRegistries;

	private List<Item> items;

	/**
	 * A list of DocumentItem, kept separate from items, which holds Item entries.
	 */
	private List<DocumentItem> documentItems;

	private List<DocumentPayment> documentPayments;

	private List<DocumentDimension> documentDimensions;

	public Long getDocumentId() {
		return documentId;
	}

	public String getNumber() {
		return number;
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public Date getSaleDate() {
		return saleDate;
	}

	public Date getPaymentDate() {
		return paymentDate;
	}

	public Date getReceiveDate() {
		return receiveDate;
	}

	public String getCategory() {
		return category;
	}

	public String getDescription() {
		return description;
	}

	public String getRegistry() {
		return registry;
	}

	public Integer getMonth() {
		return month;
	}

	public Integer getYear() {
		return year;
	}

	public boolean isCorrective() {
		return corrective;
	}

	public String getCorrectiveInvoiceNumber() {
		return correctiveInvoiceNumber;
	}

	public Date getCorrectiveInvoiceDate() {
		return correctiveInvoiceDate;
	}

	/**
	 * Returns the boxed value, which can be null; see the cashBasis field.
	 */
	public Boolean getCashBasis() {
		return cashBasis;
	}

	public String getCurrencyIso4217() {
		return currencyIso4217;
	}

	public BigDecimal getCurrencyRate() {
		return currencyRate;
	}

	public BigDecimal getCurrencyFactor() {
		return currencyFactor;
	}

	public String getCurrencyTable() {
		return currencyTable;
	}

	public Date getCurrencyDate() {
		return currencyDate;
	}

	public String getContractorProgramId() {
		return contractorProgramId;
	}

	public String getContractorNip() {
		return contractorNip;
	}

	public Long getContractorId() {
		return contractorId;
	}

	public String getContractorFullName() {
		return contractorFullName;
	}

	public String getContractorShortName() {
		return contractorShortName;
	}

	public String getContractorStreet() {
		return contractorStreet;
	}

	public String getContractorPostcode() {
		return contractorPostcode;
	}

	public String getContractorCity() {
		return contractorCity;
	}

	public String getContractorCountryIso3166a2() {
		return contractorCountryIso3166a2;
	}

	public BigDecimal getSum() {
		return sum;
	}

	public String getPaymentType() {
		return paymentType;
	}

	public String getFileDownloadUrl() {
		return fileDownloadUrl;
	}

	public String getFilename() {
		return filename;
	}

	public String getQueueUser() {
		return queueUser;
	}

	public String getBankAccount() {
		return bankAccount;
	}

	public Long getDocumentTypeId() {
		return documentTypeId;
	}

	public String getDocumentName() {
		return documentName;
	}

	public String getDocumentShortName() {
		return documentShortName;
	}

	public String getDocumentType() {
		return documentType;
	}

	public String getStage() {
		return stage;
	}

	public String getClassification() {
		return classification;
	}

	public boolean isContractorSupplier() {
		return contractorSupplier;
	}

	public boolean isContractorCustomer() {
		return contractorCustomer;
	}

	public boolean isDocumentPaid() {
		return documentPaid;
	}

	/**
	 * Reads the mpp field.
	 */
	public boolean isMPP() {
		return mpp;
	}

	public String getNipCountryCode() {
		return nipCountryCode;
	}

	public List<VatRegistry> getVatRegistries() {
		return vatRegistries;
	}

	public List<Item> getItems() {
		return items;
	}

	public List<DocumentItem> getDocumentItems() {
		return documentItems;
	}

	public List<DocumentPayment> getDocumentPayments() {
		return documentPayments;
	}

	public List<DocumentDimension> getDocumentDimensions() {
		return documentDimensions;
	}
}
