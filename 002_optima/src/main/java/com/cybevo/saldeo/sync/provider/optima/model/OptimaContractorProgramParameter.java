package com.cybevo.saldeo.sync.provider.optima.model;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProgramParameters;

import java.util.HashMap;

/**
 * Program parameters of a contractor, each under a key named after its put method. A null
 * category is not stored.
 */
public class OptimaContractorProgramParameter extends HashMap<String, String> implements ProgramParameters {

    private static final long serialVersionUID = 8832587263157036118L;

    private static final String FINAL = "FINAL";
    private static final String AREA = "AREA";
    private static final String VAT_PAYER = "VAT_PAYER";
    private static final String SALE_CATEGORY = "SALE_CATEGORY";
    private static final String COST_CATEGORY = "COST_CATEGORY";

    /**
     * Knt_Finalny.
     */
    public void putFinal(int value) {
        put(FINAL, String.valueOf(value));
    }

    /**
     * Knt_Export.
     */
    public void putArea(int value) {
        put(AREA, String.valueOf(value));
    }

    /**
     * Knt_PodatekVat.
     */
    public void putVatPayer(int value) {
        put(VAT_PAYER, String.valueOf(value));
    }

    /**
     * Code of the contractor's sale category.
     */
    public void putSaleCategory(String categoryCode) {
        putIfNotNull(SALE_CATEGORY, categoryCode);
    }

    /**
     * Code of the contractor's cost category.
     */
    public void putCostCategory(String categoryCode) {
        putIfNotNull(COST_CATEGORY, categoryCode);
    }

    private void putIfNotNull(String key, String value) {
        if (value != null) {
            put(key, value);
        }
    }
}
