/*
 * Maps each field of a saldeo_dimensions row to its column name; DimensionListStatement uses these
 * names to read rows from the result set.
 */
package com.cybevo.saldeo.sync.provider.mssql.statement;

enum DimensionField {

	DIMENSION_CODE("dimension_code"),

	DIMENSION_NAME("dimension_name"),

	DIMENSION_ADDITIONAL_CODE("dimension_additional_code"),

	DIMENSION_TYPE("dimension_type"),

	VALUE_ID("value_id"),

	VALUE_CODE("value_code"),

	VALUE_DESCRIPTION("value_description"),

	VALUE_ADDITIONAL_CODE("value_additional_code"),

	VALUE_PROGRAM_ID("value_program_id"),

	IS_ACTIVE("is_active");

	private String field;

	DimensionField(String field) {
		this.field = field;
	}

	public String getField() {
		return field;
	}
}
