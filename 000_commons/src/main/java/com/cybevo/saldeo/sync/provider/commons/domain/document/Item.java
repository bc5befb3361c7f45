/*
 * Describes one booking line of a document: a VAT rate as a number and a label, net and VAT
 * amounts, a category, a description, a register, an extraction flag and a list of dimensions.
 * Every field is read through a getter, and the dimension list is returned as held, not copied.
 */
package com.cybevo.saldeo.sync.provider.commons.domain.document;

import java.math.BigDecimal;
import java.util.List;

/**
 * A booking line of a document.
 */
public class Item {

	private boolean extraction;

	private BigDecimal rateValue;

	private String rateLabel;

	private BigDecimal netto;

	private BigDecimal vat;

	private String category;

	private String description;

	private String registry;

	private List<DocumentDimension> dimensions;

	public boolean isExtraction() {
		return extraction;
	}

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

	public String getCategory() {
		return category;
	}

	public String getDescription() {
		return description;
	}

	public String getRegistry() {
		return registry;
	}

	public List<DocumentDimension> getDimensions() {
		return dimensions;
	}
}
