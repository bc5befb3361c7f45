package com.cybevo.saldeo.sync.provider.xl.domain;

import com.cybevo.saldeo.sync.provider.commons.domain.dimension.DimensionType;

import java.util.ArrayList;
import java.util.List;

/**
 * A dimension read from XL (a main WMR_Typ 1 row, or one of the synthetic Projekt, Centrum,
 * Lokalizacja and Seria dimensions) together with its values.
 */
public class XlDimension {

    private Integer programId;

    private String name;

    private String description;

    /**
     * Stays null unless set.
     */
    private DimensionType type;

    private List<XlDimensionValue> values = new ArrayList<XlDimensionValue>();

    public XlDimension() {
    }

    public XlDimension(final String name, final String description) {
        this.name = name;
        this.description = description;
    }

    public Integer getProgramId() {
        return programId;
    }

    public void setProgramId(final Integer programId) {
        this.programId = programId;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public DimensionType getType() {
        return type;
    }

    public void setType(final DimensionType type) {
        this.type = type;
    }

    /**
     * Returns the dimension's own list, not a copy, so values added to it belong to the dimension.
     * It starts empty.
     */
    public List<XlDimensionValue> getValues() {
        return values;
    }

    /**
     * Keeps the given list itself as the dimension's list.
     */
    public void setValues(final List<XlDimensionValue> values) {
        this.values = values;
    }

}
