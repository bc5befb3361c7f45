package com.cybevo.saldeo.sync.provider.commons.domain.contractor;

/**
 * A bank account of a contractor.
 */
public class BankAccount {

	private String number;

	private String name;

	public void setNumber(String number) {
		this.number = number;
	}

	public void setName(String name) {
		this.name = name;
	}
}
