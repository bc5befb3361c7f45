/*
 * Holds one value of a dimension. It starts active and keeps its other fields null until set; only
 * programId can be read back.
 */
package com.cybevo.saldeo.sync.provider.commons.domain.dimension;

/**
 * A value of a dimension.
 */
public class DimensionValue {

	private String programId;

	private String code;

	private String additionalCode;

	private String description;

	/**
	 * Defaults to true, so a value counts as active unless setIsActive(false) is called.
	 */
	private boolean isActive = true;

	/**
	 * The only getter in this class.
	 */
	public String getProgramId() {
		return programId;
	}

	public void setProgramId(String programId) {
		this.programId = programId;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setAdditionalCode(String additionalCode) {
		this.additionalCode = additionalCode;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setIsActive(boolean isActive) {
		this.isActive = isActive;
	}
}
