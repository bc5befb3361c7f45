/*
 * Selects the dimension values that a caller-supplied predicate accepts and turns each one into a
 * key with a caller-supplied factory, collecting the keys in a set.
 */
package com.cybevo.saldeo.sync.provider.xl.util;

import com.cybevo.saldeo.sync.provider.xl.domain.XlDimensionValue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class DimensionValueFilter {

    /**
     * Because the keys go into a HashSet, values whose keys are equal by equals and hashCode
     * collapse into one entry, and the set's order is unspecified.
     */
    public static <T> Set<T> filter(List<XlDimensionValue> values, DimensionValueFilterPredicate predicate, DimensionValueFilterHashFactory<T> hashFactory) {
        Set<T> filtered = new HashSet<>();
        for (XlDimensionValue value: values) {
            if (predicate.filter(value)) {
                filtered.add(hashFactory.createHash(value));
            }
        }
        return filtered;
    }

}
