/*
 * Tests, for each requested sync operation, whether the statements that operation relies on can
 * run against the company's database. A fresh table of probe statements is built on each call over
 * the shared connection. Each operation's probes run in array order, and the operation is mapped
 * to true or false depending on whether an SQLException escaped. Operations that were not
 * requested are skipped and get no entry in the result.
 */
package com.cybevo.saldeo.sync.provider.optima.query;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderOperation;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaConnectionParameter;
import com.cybevo.saldeo.sync.provider.optima.statement.ArticleListStatement;
import com.cybevo.saldeo.sync.provider.optima.statement.CategoryListStatement;
import com.cybevo.saldeo.sync.provider.optima.statement.ContractorListStatement;
import com.cybevo.saldeo.sync.provider.optima.statement.DocumentSyncListEDNStatement;
import com.cybevo.saldeo.sync.provider.optima.statement.DocumentSyncListVAVStatement;
import com.cybevo.saldeo.sync.provider.optima.statement.EmployeeDimensionListStatement;
import com.cybevo.saldeo.sync.provider.optima.statement.PaymentListStatement;
import com.cybevo.saldeo.sync.provider.optima.statement.RegisterListStatement;
import com.cybevo.saldeo.sync.provider.optima.util.CheckConnectionCommand;
import com.cybevo.saldeo.sync.provider.optima.util.OptimaConnectionCallback;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Get access to all services used in sync process. List of services and their check connection methods are taken from
 * {@link CheckConnectionQuery#getProviderOperationCheckQuery(Connection)}
 *
 */
public class CheckConnectionQuery extends OptimaConnectionCallback<Map<ProviderOperation, Boolean>> {
    /**
     * Only these operations are probed, and the result map gets an entry only for operations in
     * this set.
     */
    private Set<ProviderOperation> providerOperations;

    private String companyProgramId;

    public CheckConnectionQuery(OptimaConnectionParameter connectionParameter, String companyProgramId,
                                Set<ProviderOperation> providerOperations) {
        super(connectionParameter);
        this.companyProgramId = companyProgramId;
        this.providerOperations = providerOperations;
    }

    @Override
    protected Map<ProviderOperation, Boolean> callback(final Connection con) {
        // The probe table is rebuilt on every call, so its statements are bound to the current
        // connection.
        Map<ProviderOperation, CheckConnectionCommand[]> map = getProviderOperationCheckQuery(con);
        Map<ProviderOperation, Boolean> connectionToDatabase = new HashMap<ProviderOperation, Boolean>();
        for (ProviderOperation providerOperation : providerOperations) {
            try {
                // Each command that completes sets the entry to true. With two probes, a failure
                // in the second one overwrites the first one's true with false, and the first
                // failure ends that operation's loop.
                for (CheckConnectionCommand checkConnectionCommand : map.get(providerOperation)) {
                    checkConnectionCommand.checkConnection(con, companyProgramId);
                    connectionToDatabase.put(providerOperation, true);
                }
            } catch (SQLException e) {
                connectionToDatabase.put(providerOperation, false);
            }
        }
        return connectionToDatabase;
    }

    /**
     * Pairs each operation with the statements used as its probe, built with null parameters and,
     * where the constructor takes a limit, a limit of 1. Document sync is the only operation with
     * two probes, VAV and EDN, and both must pass for it to be true.
     */
    public Map<ProviderOperation, CheckConnectionCommand[]> getProviderOperationCheckQuery(Connection connection) {
        Map<ProviderOperation, CheckConnectionCommand[]> map = new HashMap<ProviderOperation, CheckConnectionCommand[]>();

        map.put(ProviderOperation.SYNCHRONIZED_CONTRACTORS,
                new CheckConnectionCommand[]{new ContractorListStatement(connection, companyProgramId, null, null, 1)});
        map.put(ProviderOperation.SYNCHRONIZED_CATEGORIES,
                new CheckConnectionCommand[]{new CategoryListStatement(connection, companyProgramId, null, true)});
        map.put(ProviderOperation.SYNCHRONIZED_PAYMENT_METHODS,
                new CheckConnectionCommand[]{new PaymentListStatement(connection, companyProgramId, null)});
        map.put(ProviderOperation.SYNCHRONIZED_REGISTERS,
                new CheckConnectionCommand[]{new RegisterListStatement(connection, companyProgramId, null)});
        map.put(ProviderOperation.SYNCHRONIZED_DOCUMENT_SYNC,
                new CheckConnectionCommand[]{new DocumentSyncListVAVStatement(companyProgramId,
                        null,
                        connection, 1),
                        new DocumentSyncListEDNStatement(companyProgramId, null, connection, 1)});
        map.put(ProviderOperation.SYNCHRONIZED_DIMENSIONS,
                new CheckConnectionCommand[]{new EmployeeDimensionListStatement(connection, companyProgramId, null)});
        map.put(ProviderOperation.SYNCHRONIZED_ARTICLES,
                new CheckConnectionCommand[]{new ArticleListStatement(connection, companyProgramId, null, 1)});

        return map;
    }
}
