/*
 * Holds one article of the source program, filled only through setters; there are no getters in
 * this class. The two booleans default to false when unset. The list and ProgramParameters fields
 * stay null until a provider sets them.
 */
package com.cybevo.saldeo.sync.provider.commons.domain.article;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProgramParameters;
import java.util.List;

/**
 * An article (good or service) of the source program.
 */
public class Article {

	private String programId;

	private String code;

	private String name;

	private String pkwiu;

	private String unit;

	/**
	 * Independent of forDocuments: an article may be marked for both, for one, or for neither.
	 */
	private boolean forInvoices;

	private boolean forDocuments;

	/**
	 * Stored as given, with no copy, so later changes to the caller's list show here.
	 */
	private List<ArticleForeignCode> foreignCodes;

	/**
	 * Typed by the marker interface only; each provider sets its own implementation.
	 */
	private ProgramParameters programParameters;

	public void setProgramId(String programId) {
		this.programId = programId;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPkwiu(String pkwiu) {
		this.pkwiu = pkwiu;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setForInvoices(boolean forInvoices) {
		this.forInvoices = forInvoices;
	}

	public void setForDocuments(boolean forDocuments) {
		this.forDocuments = forDocuments;
	}

	public void setForeignCodes(List<ArticleForeignCode> foreignCodes) {
		this.foreignCodes = foreignCodes;
	}

	public void setProgramParameters(ProgramParameters programParameters) {
		this.programParameters = programParameters;
	}
}
