/*
 * Describes one dimension and its chosen value as plain strings. The class declares getters only,
 * and none of its code assigns a field, so each getter returns whatever was placed in the object
 * by other means, or null.
 */
package com.cybevo.saldeo.sync.provider.commons.domain.document;

/**
 * A dimension value given to a document or to one of its items.
 */
public class DocumentDimension {

	/**
	 * The four dimension* fields describe the dimension itself. The dimensionValue* fields further
	 * down describe the value chosen for it.
	 */
	private String dimensionCode;

	private String dimensionName;

	/**
	 * A free string here, not the DimensionType enum that Dimension uses.
	 */
	private String dimensionType;

	private String dimensionAdditionalCode;

	private String dimensionValueCode;

	/**
	 * Kept apart from dimensionValueCode and dimensionValueDescription; each of the three may be
	 * present without the others.
	 */
	private String dimensionValueValue;

	private String dimensionValueDescription;

	private String dimensionValueAdditionalCode;

	/**
	 * The value's identifier in the source program, the counterpart of DimensionValue's programId.
	 */
	private String dimensionValueProgramId;

	public String getDimensionCode() {
		return dimensionCode;
	}

	public String getDimensionName() {
		return dimensionName;
	}

	public String getDimensionType() {
		return dimensionType;
	}

	public String getDimensionAdditionalCode() {
		return dimensionAdditionalCode;
	}

	public String getDimensionValueCode() {
		return dimensionValueCode;
	}

	public String getDimensionValueValue() {
		return dimensionValueValue;
	}

	public String getDimensionValueDescription() {
		return dimensionValueDescription;
	}

	public String getDimensionValueAdditionalCode() {
		return dimensionValueAdditionalCode;
	}

	public String getDimensionValueProgramId() {
		return dimensionValueProgramId;
	}
}
