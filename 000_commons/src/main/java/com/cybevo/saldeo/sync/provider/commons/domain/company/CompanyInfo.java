package com.cybevo.saldeo.sync.provider.commons.domain.company;

/**
 * A company of the source program, as listed for the host.
 */
public class CompanyInfo {

	private final String companyProgramId;

	private final String shortName;

	public CompanyInfo(String companyProgramId, String shortName) {
		this.companyProgramId = companyProgramId;
		this.shortName = shortName;
	}

	public String getCompanyProgramId() {
		return companyProgramId;
	}

	public String getShortName() {
		return shortName;
	}
}
