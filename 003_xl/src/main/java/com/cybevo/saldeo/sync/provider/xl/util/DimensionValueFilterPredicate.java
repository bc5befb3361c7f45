/*
 * Decides whether DimensionValueFilter keeps a dimension value, returning true to keep it.
 */
package com.cybevo.saldeo.sync.provider.xl.util;

import com.cybevo.saldeo.sync.provider.xl.domain.XlDimensionValue;

public interface DimensionValueFilterPredicate {
    boolean filter(XlDimensionValue value);
}
