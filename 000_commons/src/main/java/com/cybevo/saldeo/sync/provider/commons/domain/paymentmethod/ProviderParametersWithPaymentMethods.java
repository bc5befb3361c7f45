/*
 * Pairs the payment methods read in one call with the inherited parameters of the next call.
 * Unlike the document-state page, it has no more-results flag.
 */
package com.cybevo.saldeo.sync.provider.commons.domain.paymentmethod;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import java.util.List;

/**
 * Payment methods with the parameters of the next call.
 */
public class ProviderParametersWithPaymentMethods extends ProviderParameters {

	private List<PaymentMethod> paymentMethods;

	public List<PaymentMethod> getPaymentMethods() {
		return paymentMethods;
	}

	public void setPaymentMethods(List<PaymentMethod> paymentMethods) {
		this.paymentMethods = paymentMethods;
	}
}
