/*
 * Pairs two identifiers of a company in the source program. The factory sets both, and only
 * companyProgramId can be read back.
 */
package com.cybevo.saldeo.sync.provider.commons.domain.common;

/**
 * Identifies a company in the source program.
 */
public class SourceCompanyProgramId {

	/**
	 * Has no getter in this class.
	 */
	private String companyId;

	private String companyProgramId;

	/**
	 * The factory stores both values as given, nulls included.
	 */
	public static SourceCompanyProgramId newInstance(String companyId, String companyProgramId) {
		SourceCompanyProgramId sourceCompanyProgramId = new SourceCompanyProgramId();
		sourceCompanyProgramId.companyId = companyId;
		sourceCompanyProgramId.companyProgramId = companyProgramId;
		return sourceCompanyProgramId;
	}

	public String getCompanyProgramId() {
		return companyProgramId;
	}
}
