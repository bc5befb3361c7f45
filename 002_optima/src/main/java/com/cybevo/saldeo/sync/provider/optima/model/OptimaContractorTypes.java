package com.cybevo.saldeo.sync.provider.optima.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Contractor kinds that can limit which contractors are synchronised, each backed by a flag
 * column of CDN.Kontrahenci whose value 1 means the contractor is of that kind.
 */
public enum OptimaContractorTypes {

    SUPPLIER("Knt_Rodzaj_Dostawca"),
    CUSTOMER("Knt_Rodzaj_Odbiorca");

    private final String columnName;

    OptimaContractorTypes(String columnName) {
        this.columnName = columnName;
    }

    /**
     * The flag column, written without a table alias.
     */
    public String getColumnName() {
        return columnName;
    }

    /**
     * Parses the SYNCHRONIZED_CONTRACTORS.TYPES setting, e.g. "SUPPLIER,CUSTOMER". Blank and
     * unknown names are skipped. Never null; an empty list means no filter.
     */
    public static List<OptimaContractorTypes> getContractorTypes(String types) {
        List<OptimaContractorTypes> result = new ArrayList<>();
        for (String name : StringUtils.split(StringUtils.defaultString(types), ',')) {
            OptimaContractorTypes type = EnumUtils.getEnum(OptimaContractorTypes.class, StringUtils.trim(name));
            if (type != null) {
                result.add(type);
            }
        }
        return result;
    }
}
