/*
 * Loads payment methods over an XL connection by delegating to PaymentMethodListStatement, passing
 * along the optional parameters and the company program id.
 */
package com.cybevo.saldeo.sync.provider.xl.query;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.paymentmethod.ProviderParametersWithPaymentMethods;
import com.cybevo.saldeo.sync.provider.xl.callback.XlConnectionCallback;
import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;
import com.cybevo.saldeo.sync.provider.xl.statement.PaymentMethodListStatement;

import java.sql.Connection;

public class PaymentMethodListQuery extends XlConnectionCallback<ProviderParametersWithPaymentMethods> {

    private final ProviderParameters parameters;
    private final String companyProgramId;

    public PaymentMethodListQuery(XlConnectionParameter connectionParameter, String companyProgramId) {
        // Delegates with null parameters, so the statement then receives no ProviderParameters.
        this(connectionParameter, null, companyProgramId);
    }

    public PaymentMethodListQuery(XlConnectionParameter connectionParameter, ProviderParameters parameters, String companyProgramId) {
        super(connectionParameter);
        this.parameters = parameters;
        this.companyProgramId = companyProgramId;
    }

    @Override
    protected ProviderParametersWithPaymentMethods callback(Connection con) throws XlProviderException {
        // The statement is created on each call with the connection handed to callback, and its
        // result is returned unchanged.
        return new PaymentMethodListStatement(con, parameters, connectionParameter, companyProgramId).execute();
    }
}
