/*
 * Holds one dimension together with its list of values. Apart from getValues, fields can only be
 * set, and every field is null until its setter runs.
 */
package com.cybevo.saldeo.sync.provider.commons.domain.dimension;

import java.util.List;

/**
 * A dimension with its values.
 */
public class Dimension {

	private String code;

	private String name;

	private String additionalCode;

	/**
	 * DimensionType has one constant, ENUM.
	 */
	private DimensionType type;

	/**
	 * getValues and setValues share this list by reference, so a caller can change the values in
	 * place.
	 */
	private List<DimensionValue> values;

	public void setCode(String code) {
		this.code = code;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAdditionalCode(String additionalCode) {
		this.additionalCode = additionalCode;
	}

	public void setType(DimensionType type) {
		this.type = type;
	}

	public List<DimensionValue> getValues() {
		return values;
	}

	public void setValues(List<DimensionValue> values) {
		this.values = values;
	}
}
