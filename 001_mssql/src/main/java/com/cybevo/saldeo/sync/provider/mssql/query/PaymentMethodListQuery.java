/*
 * Lists payment methods for one company, unless the support status for the operation, resolved
 * earlier, is NO. In that case no SQL runs and an empty list is returned. Otherwise all the work
 * goes to a single list statement that receives the connection, company id and provider
 * parameters.
 */
package com.cybevo.saldeo.sync.provider.mssql.query;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.paymentmethod.ProviderParametersWithPaymentMethods;
import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlConnectionParameter;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlProviderOperationSupportOperationStatus;
import com.cybevo.saldeo.sync.provider.mssql.statement.PaymentMethodListStatement;
import com.cybevo.saldeo.sync.provider.mssql.util.MssqlConnectionCallback;

import java.sql.Connection;
import java.util.Collections;

public class PaymentMethodListQuery extends MssqlConnectionCallback<ProviderParametersWithPaymentMethods> {

    private ProviderParameters providerParameters;
    private String companyProgramId;
    /**
     * Support status for payment-method listing; only its NO value is checked here.
     */
    private MssqlProviderOperationSupportOperationStatus status;

    public PaymentMethodListQuery(MssqlConnectionParameter connParam, MssqlProviderOperationSupportOperationStatus status, ProviderParameters providerParameters, String companyProgramId) {
        super(connParam);
        this.providerParameters = providerParameters;
        this.companyProgramId = companyProgramId;
        this.status = status;
    }

    protected ProviderParametersWithPaymentMethods callback(Connection con) throws MssqlProviderException {
        if (status.isNo()) {
            return createEmptyResults();
        }
        // The statement's result is returned as is, with no paging flag set here.
        return new PaymentMethodListStatement(con, companyProgramId, providerParameters).execute();

    }


    /**
     * Fills only the payment-method list, with an empty list, so callers can iterate it without a
     * null check; no other field of the result is set.
     */
    private ProviderParametersWithPaymentMethods createEmptyResults() {
        ProviderParametersWithPaymentMethods providerParametersWithPaymentMethods = new ProviderParametersWithPaymentMethods();
        providerParametersWithPaymentMethods.setPaymentMethods(Collections.emptyList());
        return providerParametersWithPaymentMethods;
    }
}
