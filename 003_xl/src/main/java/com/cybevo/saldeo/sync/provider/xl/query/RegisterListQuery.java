/*
 * Lists registers for a company by running RegisterListStatement on the connection given to
 * callback.
 */
package com.cybevo.saldeo.sync.provider.xl.query;

import com.cybevo.saldeo.sync.provider.commons.domain.register.ProviderParametersWithRegisters;
import com.cybevo.saldeo.sync.provider.xl.callback.XlConnectionCallback;
import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;
import com.cybevo.saldeo.sync.provider.xl.statement.RegisterListStatement;

import java.sql.Connection;

public class RegisterListQuery extends XlConnectionCallback<ProviderParametersWithRegisters> {

    /**
     * Set once by the constructor and passed on to the statement on each callback call.
     */
    final String companyProgramId;

    public RegisterListQuery(XlConnectionParameter connectionParameter, String companyProgramId) {
        super(connectionParameter);
        this.companyProgramId = companyProgramId;
    }

    @Override
    protected ProviderParametersWithRegisters callback(Connection con) throws XlProviderException {
        // No ProviderParameters are involved here; the statement receives only the connection, the
        // connection parameters and the company program id.
        return new RegisterListStatement(con, connectionParameter, companyProgramId).execute();
    }
}
