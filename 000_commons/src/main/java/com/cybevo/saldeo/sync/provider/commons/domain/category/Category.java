/*
 * Holds one category of the source program. Only categoryProgramId can be read back, and every
 * field stays null until its setter is called.
 */
package com.cybevo.saldeo.sync.provider.commons.domain.category;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProgramParameters;

/**
 * A category of the source program.
 */
public class Category {

	private String categoryProgramId;

	private String name;

	private String description;

	/**
	 * Set to a provider-specific implementation of the marker interface, or left null.
	 */
	private ProgramParameters programParameters;

	public String getCategoryProgramId() {
		return categoryProgramId;
	}

	public void setCategoryProgramId(String categoryProgramId) {
		this.categoryProgramId = categoryProgramId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setProgramParameters(ProgramParameters programParameters) {
		this.programParameters = programParameters;
	}
}
