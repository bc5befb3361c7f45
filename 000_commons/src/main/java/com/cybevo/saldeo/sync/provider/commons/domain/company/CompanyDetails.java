/*
 * Holds the details of one company of the source program. Every field starts as null. Only
 * shortName and sourceCompanyProgramId have getters; all the others can only be set.
 */
package com.cybevo.saldeo.sync.provider.commons.domain.company;

import com.cybevo.saldeo.sync.provider.commons.domain.common.SourceCompanyProgramId;

/**
 * Details of one company of the source program.
 */
public class CompanyDetails {

	/**
	 * Readable through getShortName, unlike the address and contact fields below it.
	 */
	private String shortName;

	private String fullname;

	private String vatNumber;

	private String street;

	private String city;

	private String postcode;

	private String telephone;

	private String email;

	/**
	 * Links the details to the SourceCompanyProgramId that holds both company identifiers.
	 */
	private SourceCompanyProgramId sourceCompanyProgramId;

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public void setVatNumber(String vatNumber) {
		this.vatNumber = vatNumber;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Returns null until setSourceCompanyProgramId has been called.
	 */
	public SourceCompanyProgramId getSourceCompanyProgramId() {
		return sourceCompanyProgramId;
	}

	public void setSourceCompanyProgramId(SourceCompanyProgramId sourceCompanyProgramId) {
		this.sourceCompanyProgramId = sourceCompanyProgramId;
	}
}
