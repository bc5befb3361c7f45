/*
 * Groups dimension values under the dimensions they belong to. create indexes the given
 * XlDimension objects by program id. groupDimensionValues then routes each value to the dimension
 * whose id equals the value's root id, adding it to that dimension's own values list. Values with
 * missing fields or an unknown dimension are logged and dropped. getDimensions returns the same
 * dimension objects with their lists filled in.
 */
package com.cybevo.saldeo.sync.provider.xl.util;

import com.cybevo.saldeo.sync.provider.xl.domain.XlDimension;
import com.cybevo.saldeo.sync.provider.xl.domain.XlDimensionValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimensionAggregator {
    private static final Logger LOG = LoggerFactory.getLogger(DimensionAggregator.class);

    /**
     * Keyed by XlDimension program id. The values are the caller's own objects, so appending
     * changes them in place.
     */
    private Map<Integer, XlDimension> dimensions = new HashMap<Integer, XlDimension>();

    /**
     * The list order follows HashMap iteration, not the order in which the dimensions were passed
     * to create.
     */
    public List<XlDimension> getDimensions() {
        List<XlDimension> dims = new ArrayList<XlDimension>(dimensions.size());
        for (Integer key : dimensions.keySet()) {
            dims.add(dimensions.get(key));
        }
        return dims;
    }

    /**
     * Adds to the list returned by the dimension's getValues, so that list must be mutable. A
     * value added twice appears twice.
     */
    public void appendDimensionValueTo(Integer dimensionId, XlDimensionValue dimensionValue) {
        if (passedParametersAreCorrect(dimensionId, dimensionValue)) {
            XlDimension dim = dimensions.get(dimensionId);
            dim.getValues().add(dimensionValue);
        } else {
            LOG.debug("Passed dimension's parameters are incorrect, or dimension is not active: dimensionId={}, dimensionValue={}", String.valueOf(dimensionId), dimensionValue);
        }
    }

    /**
     * Each value is grouped by its root id, so it lands in its top-level dimension even when its
     * parent is another value.
     */
    public void groupDimensionValues(List<XlDimensionValue> dimensionValues) {
        for (XlDimensionValue dimensionValue : dimensionValues) {
            appendDimensionValueTo(dimensionValue.getProgramRootId(), dimensionValue);
        }
    }

    /**
     * Requires a non-blank name, non-null program, parent and root ids, and a dimensionId that
     * create registered.
     */
    private boolean passedParametersAreCorrect(Integer dimensionId, XlDimensionValue dimensionValue) {
        return (dimensionId != null
                && StringUtils.isNotBlank(dimensionValue.getName())
                && dimensionValue.getProgramId() != null
                && dimensionValue.getProgramParentId() != null
                && dimensionValue.getProgramRootId() != null
                && dimensions.containsKey(dimensionId));
    }

    /**
     * If two dimensions share a program id, the later one replaces the earlier, and values go only
     * to the survivor.
     */
    public static DimensionAggregator create(Collection<XlDimension> dimensions) {
        DimensionAggregator aggregator = new DimensionAggregator();
        for (XlDimension dim : dimensions) {
            aggregator.dimensions.put(dim.getProgramId(), dim);
        }
        return aggregator;
    }
}
