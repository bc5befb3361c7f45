/*
 * Holds one article line of a document, with quantities and money as BigDecimal. The class
 * declares getters only and assigns none of its fields, so each returns what was placed in the
 * object elsewhere, or null.
 */
package com.cybevo.saldeo.sync.provider.commons.domain.document;

import java.math.BigDecimal;

/**
 * An article line of a document.
 */
public class DocumentItem {

	private String code;

	private String name;

	/**
	 * BigDecimal, so fractional quantities such as 2.5 keep their exact value.
	 */
	private BigDecimal amount;

	private String unit;

	/**
	 * The rate as text, kept next to rateValue, its numeric form; the two are stored
	 * independently.
	 */
	private String rateLabel;

	private BigDecimal rateValue;

	private BigDecimal unitValue;

	/**
	 * netto, vat and gross are held separately; nothing here derives one from the others.
	 */
	private BigDecimal netto;

	private BigDecimal vat;

	private BigDecimal gross;

	/**
	 * Returned as stored by getForeignCode, or null.
	 */
	private String foreignCode;

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public String getUnit() {
		return unit;
	}

	public String getRateLabel() {
		return rateLabel;
	}

	public BigDecimal getRateValue() {
		return rateValue;
	}

	public BigDecimal getUnitValue() {
		return unitValue;
	}

	public BigDecimal getNetto() {
		return netto;
	}

	public BigDecimal getVat() {
		return vat;
	}

	public BigDecimal getGross() {
		return gross;
	}

	public String getForeignCode() {
		return foreignCode;
	}
}
