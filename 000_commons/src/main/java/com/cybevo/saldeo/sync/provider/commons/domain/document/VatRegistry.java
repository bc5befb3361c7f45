/*
 * Holds one VAT register line of a document: the rate as a number and as a label, with its net and
 * VAT amounts.
 */
package com.cybevo.saldeo.sync.provider.commons.domain.document;

import java.math.BigDecimal;

/**
 * A VAT register line of a document.
 */
public class VatRegistry {

	private BigDecimal rateValue;

	private String rateLabel;

	private BigDecimal netto;

	private BigDecimal vat;

	public BigDecimal getRateValue() {
		return rateValue;
	}

	public String getRateLabel() {
		return rateLabel;
	}

	public BigDecimal getNetto() {
		return netto;
	}

	public BigDecimal getVat() {
		return vat;
	}
}
