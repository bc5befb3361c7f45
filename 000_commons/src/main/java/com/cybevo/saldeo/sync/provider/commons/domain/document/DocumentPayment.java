/*
 * Holds one payment of a document, its date and amount, both read through getters with no setter.
 */
package com.cybevo.saldeo.sync.provider.commons.domain.document;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A payment of a document.
 */
public class DocumentPayment {

	private Date paymentDate;

	private BigDecimal paymentAmount;

	public Date getPaymentDate() {
		return paymentDate;
	}

	public BigDecimal getPaymentAmount() {
		return paymentAmount;
	}
}
