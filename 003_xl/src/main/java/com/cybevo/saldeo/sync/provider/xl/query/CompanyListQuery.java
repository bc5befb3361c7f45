/*
 * Lists the companies reachable through the configured connection. callback passes the connection
 * from XlConnectionCallbackList and the connection settings to CompanyListStatement and returns
 * that statement's list unchanged.
 */
package com.cybevo.saldeo.sync.provider.xl.query;

import com.cybevo.saldeo.sync.provider.commons.domain.company.CompanyInfo;
import com.cybevo.saldeo.sync.provider.xl.callback.XlConnectionCallbackList;
import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;
import com.cybevo.saldeo.sync.provider.xl.statement.CompanyListStatement;

import java.sql.Connection;
import java.util.List;

public class CompanyListQuery extends XlConnectionCallbackList<CompanyInfo> {

    public CompanyListQuery(final XlConnectionParameter connectionParameter) {
        super(connectionParameter);
    }

    @Override
    protected List<CompanyInfo> callback(final Connection con) throws XlProviderException {
        return new CompanyListStatement(con, connectionParameter).execute();
    }

}
