/*
 * Lists the registers of one company through a connection callback. When the support status says
 * no, it returns a result whose register list is empty and issues no SQL. Otherwise it hands the
 * connection, company program id and provider parameters to RegisterListStatement and returns what
 * that statement produces.
 */
package com.cybevo.saldeo.sync.provider.mssql.query;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.register.ProviderParametersWithRegisters;
import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlConnectionParameter;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlProviderOperationSupportOperationStatus;
import com.cybevo.saldeo.sync.provider.mssql.statement.RegisterListStatement;
import com.cybevo.saldeo.sync.provider.mssql.util.MssqlConnectionCallback;

import java.sql.Connection;
import java.util.Collections;

public class RegisterListQuery extends MssqlConnectionCallback<ProviderParametersWithRegisters> {
    
    private ProviderParameters providerParameters;
    private String companyProgramId;
    private MssqlProviderOperationSupportOperationStatus status;
       
    public RegisterListQuery(MssqlConnectionParameter connParam,
                                MssqlProviderOperationSupportOperationStatus status,
                                ProviderParameters providerParameters, 
                                String companyProgramId){
        super(connParam);
       this.providerParameters  = providerParameters;
       this.companyProgramId = companyProgramId;
       this.status = status;
    }
    
    @Override
    protected ProviderParametersWithRegisters callback(Connection con) throws MssqlProviderException {
        // The status is checked before the connection is used, so an operation marked unsupported
        // never queries the database. A null status would fail here with a NullPointerException.
        if(status.isNo()){
            return createEmptyResults();
        }
        return new RegisterListStatement(con, companyProgramId, providerParameters).execute();
    }
    
    /**
     * Only the register list is set, to an empty list. All other fields keep whatever the default
     * constructor gives them, so callers see no cursor values carried over from the incoming
     * parameters.
     */
    private ProviderParametersWithRegisters createEmptyResults(){
        ProviderParametersWithRegisters providerParametersWithRegisters  = new ProviderParametersWithRegisters();
        providerParametersWithRegisters.setRegisters(Collections.emptyList());
        return providerParametersWithRegisters;
    } 
}
