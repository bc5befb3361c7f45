/*
 * Runs one PaymentListStatement on the connection passed to callback, with the company program id
 * and caller parameters as given, and returns that statement's result without change.
 */
package com.cybevo.saldeo.sync.provider.optima.query;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.paymentmethod.ProviderParametersWithPaymentMethods;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaConnectionParameter;
import com.cybevo.saldeo.sync.provider.optima.statement.PaymentListStatement;
import com.cybevo.saldeo.sync.provider.optima.util.OptimaConnectionCallback;

import java.sql.Connection;

/**
 * Queries metody płatności.
 *
 */
public final class PaymentMethodListQuery extends OptimaConnectionCallback<ProviderParametersWithPaymentMethods>
{
    private String companyProgramId;
    
    /**
     * May be null; it is stored and forwarded without any check.
     */
    private ProviderParameters parameters;
    
    public PaymentMethodListQuery(OptimaConnectionParameter connParam, String companyProgramId, ProviderParameters parameters)
    {
        super(connParam);
        this.companyProgramId = companyProgramId;
        this.parameters = parameters;
    }

    @Override
    protected ProviderParametersWithPaymentMethods callback(Connection con) throws OptimaProviderException
    {
        // No counting or paging happens here; any limits are left to the statement.
        return new PaymentListStatement(con, companyProgramId, parameters).execute();
    }

}
