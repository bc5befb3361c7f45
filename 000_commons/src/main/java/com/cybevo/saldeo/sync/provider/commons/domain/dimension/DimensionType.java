package com.cybevo.saldeo.sync.provider.commons.domain.dimension;

/**
 * Kind of a dimension's values: ENUM for a dimension whose values are listed.
 */
public enum DimensionType {
	ENUM
}
