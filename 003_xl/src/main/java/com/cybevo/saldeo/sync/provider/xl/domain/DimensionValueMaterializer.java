/*
 * Expands a list of dimension values. Each CODES_PLAN value is renamed to its name, a dot and its
 * code, and is then followed by the values that DimensionValueListFromCodesPlanStatement loads for
 * it. Values of other types pass through unchanged. The result keeps the input order, and every
 * statement it runs gets the connection, parameters, connection settings and company id given at
 * construction.
 */
package com.cybevo.saldeo.sync.provider.xl.domain;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;
import com.cybevo.saldeo.sync.provider.xl.statement.DimensionValueListFromCodesPlanStatement;

import java.sql.Connection;
import java.util.LinkedList;
import java.util.List;

public class DimensionValueMaterializer {

    private final static String SEPARATOR = ".";

    private final Connection connection;

    private final ProviderParameters parameters;

    private final XlConnectionParameter connectionParameter;

    private final String companyProgramId;

    public DimensionValueMaterializer(final Connection connection, final ProviderParameters parameters,
            final XlConnectionParameter connectionParameter, final String companyProgramId) {
        this.connection = connection;
        this.parameters = parameters;
        this.connectionParameter = connectionParameter;
        this.companyProgramId = companyProgramId;
    }

    /**
     * Returns a new list, and empty input gives an empty list. An XlProviderException from a
     * statement ends the loop, but values renamed before it stay renamed, because renaming changes
     * the input objects themselves.
     */
    public List<XlDimensionValue> materialize(final List<XlDimensionValue> valuesToMaterialize) throws XlProviderException {
        final List<XlDimensionValue> materializedValues = new LinkedList<XlDimensionValue>();

        for (final XlDimensionValue valueToMaterialize : valuesToMaterialize) {
            if (valueToMaterialize.getType() == XlDimensionValue.Type.CODES_PLAN) {
                // Runs before the rename below, so the statement receives the value with its
                // original name.
                final List<XlDimensionValue> valuesFromCodePlan = new DimensionValueListFromCodesPlanStatement(connection, parameters,
                        connectionParameter, valueToMaterialize, companyProgramId).execute();
                addValueToMaterialize(materializedValues, valueToMaterialize);
                if (!valuesFromCodePlan.isEmpty()) {
                    materializedValues.addAll(valuesFromCodePlan);
                }
            } else {
                materializedValues.add(valueToMaterialize);
            }
        }
        return materializedValues;
    }

    private void addValueToMaterialize(final List<XlDimensionValue> materializedValues, final XlDimensionValue valueToMaterialize) {
        // A name of "Region" with code "R1" becomes "Region.R1".
        final String valueToMaterializeWithCode = valueToMaterialize.getName() + SEPARATOR + valueToMaterialize.getCode();
        valueToMaterialize.setName(valueToMaterializeWithCode);
        materializedValues.add(valueToMaterialize);
    }

}
