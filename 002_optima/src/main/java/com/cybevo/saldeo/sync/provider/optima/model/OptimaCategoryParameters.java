package com.cybevo.saldeo.sync.provider.optima.model;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProgramParameters;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Program parameters of a category: its purchase kind and the VAT deduction of a purchase
 * category, each under a key named after its put method.
 */
public class OptimaCategoryParameters extends HashMap<String, String> implements ProgramParameters {

    private static final long serialVersionUID = 2379385601262146772L;

    private static final String COST_TYPE_MANUAL = "COST_TYPE_MANUAL";
    private static final String VAT_DEDUCTION_TYPE = "VAT_DEDUCTION_TYPE";
    /**
     * The deductible share in percent, set only with VAT_DEDUCTION_PARTIAL.
     */
    private static final String VAT_DEDUCTION_PERCENT = "VAT_DEDUCTION_PERCENT";

    private static final String VAT_DEDUCTION_NO = "NO";
    private static final String VAT_DEDUCTION_YES = "YES";
    private static final String VAT_DEDUCTION_PARTIAL = "PARTIAL";
    private static final String VAT_DEDUCTION_CONDITIONAL = "CONDITIONAL";

    /**
     * Kat_Typ of a purchase (cost) category, numbered like the purchase registers' Gru_Typ.
     * Only these deduct VAT; any other type has no VAT deduction.
     */
    private static final int CATEGORY_TYPE_PURCHASE = 1;

    /**
     * Kat_Odliczenia values.
     */
    private static final int DEDUCTION_NO = 0;
    private static final int DEDUCTION_YES = 1;
    private static final int DEDUCTION_CONDITIONAL = 2;

    /**
     * Kat_RodzajZakupu, the kind of purchase.
     */
    public void putCostTypeManual(int costType) {
        put(COST_TYPE_MANUAL, String.valueOf(costType));
    }

    /**
     * Stores the VAT deduction of a purchase category: NO, CONDITIONAL, YES, or with a split
     * deduction PARTIAL and its percentage. Stores nothing for another category type, an unknown
     * deduction setting, or a split without a percentage, so getVatDeductionType stays null.
     */
    public void putVatDeductionType(int categoryType, int deduction, boolean splitDeduction, BigDecimal splitPercent) {
        if (categoryType != CATEGORY_TYPE_PURCHASE) {
            return;
        }
        if (deduction == DEDUCTION_NO) {
            put(VAT_DEDUCTION_TYPE, VAT_DEDUCTION_NO);
        } else if (deduction == DEDUCTION_CONDITIONAL) {
            put(VAT_DEDUCTION_TYPE, VAT_DEDUCTION_CONDITIONAL);
        } else if (deduction == DEDUCTION_YES) {
            if (!splitDeduction) {
                put(VAT_DEDUCTION_TYPE, VAT_DEDUCTION_YES);
            } else if (splitPercent != null) {
                put(VAT_DEDUCTION_TYPE, VAT_DEDUCTION_PARTIAL);
                put(VAT_DEDUCTION_PERCENT, splitPercent.stripTrailingZeros().toPlainString());
            }
        }
    }

    /**
     * NO, YES, PARTIAL or CONDITIONAL; null when the category has no VAT deduction.
     */
    public String getVatDeductionType() {
        return get(VAT_DEDUCTION_TYPE);
    }
}
