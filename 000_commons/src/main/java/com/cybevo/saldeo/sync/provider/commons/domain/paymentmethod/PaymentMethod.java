/*
 * Holds a payment method of the source program: its program id, its name and optional program
 * parameters, all put in through setters. The provider test shows programParameters serialized as
 * null when none are set.
 */
package com.cybevo.saldeo.sync.provider.commons.domain.paymentmethod;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProgramParameters;

/**
 * A payment method of the source program.
 */
public class PaymentMethod {

	private String paymentMethodProgramId;

	private String name;

	private ProgramParameters programParameters;

	public void setPaymentMethodProgramId(String paymentMethodProgramId) {
		this.paymentMethodProgramId = paymentMethodProgramId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProgramParameters(ProgramParameters programParameters) {
		this.programParameters = programParameters;
	}
}
