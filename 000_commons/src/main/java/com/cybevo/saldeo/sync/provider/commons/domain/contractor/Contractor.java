/*
 * Holds one contractor of the source program. Scalar fields are filled through setters, and email
 * addresses are added one at a time through addEmail. The class has no getters.
 */
package com.cybevo.saldeo.sync.provider.commons.domain.contractor;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProgramParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * A contractor (customer or supplier) of the source program.
 */
public class Contractor {

	private String programId;

	private String username;

	private String fullUsername;

	private String nip;

	/**
	 * The name is used as it stands; like nip, it is a plain string set as given.
	 */
	private String nipKraj;

	private String telNr;

	private String street;

	private String postalCode;

	private String town;

	private String country;

	/**
	 * customer and supplier are independent flags, both false by default, so a contractor can be
	 * either, both or neither.
	 */
	private boolean customer;

	private boolean supplier;

	/**
	 * Starts as an empty list that only addEmail extends; no setter replaces it, so it is never
	 * null.
	 */
	private List<String> emails = new ArrayList<>();

	/**
	 * Unlike emails, this is null until setBankAccounts is called, and it holds the caller's list
	 * without a copy.
	 */
	private List<BankAccount> bankAccounts;

	/**
	 * Holds a provider-specific implementation of the ProgramParameters marker, or null.
	 */
	private ProgramParameters programParametersElement;

	/**
	 * A null address is not added.
	 */
	public void addEmail(String email) {
		// Only null is filtered out; empty strings and duplicate addresses are still appended, in
		// call order.
		if (email != null) {
			emails.add(email);
		}
	}

	public void setProgramId(String programId) {
		this.programId = programId;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setFullUsername(String fullUsername) {
		this.fullUsername = fullUsername;
	}

	public void setNip(String nip) {
		this.nip = nip;
	}

	public void setNipKraj(String nipKraj) {
		this.nipKraj = nipKraj;
	}

	public void setTelNr(String telNr) {
		this.telNr = telNr;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public void setTown(String town) {
		this.town = town;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setCustomer(boolean customer) {
		this.customer = customer;
	}

	public void setSupplier(boolean supplier) {
		this.supplier = supplier;
	}

	public void setBankAccounts(List<BankAccount> bankAccounts) {
		this.bankAccounts = bankAccounts;
	}

	public void setProgramParametersElement(ProgramParameters programParametersElement) {
		this.programParametersElement = programParametersElement;
	}
}
