/*
 * Turns a dimension value into the key that DimensionValueFilter stores in its result set.
 */
package com.cybevo.saldeo.sync.provider.xl.util;

import com.cybevo.saldeo.sync.provider.xl.domain.XlDimensionValue;

public interface DimensionValueFilterHashFactory<T> {
    T createHash(XlDimensionValue value);
}
