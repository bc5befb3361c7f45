/*
 * Builds one OptimaRaportResult by running four statements one after another on the same
 * connection: settlements, document definitions, bank registers and register order numbers. Each
 * statement gets the connection settings and the company program id. If any of them throws, the
 * later ones do not run and no partial result is returned.
 */
package com.cybevo.saldeo.sync.provider.optima.query;

import com.cybevo.saldeo.sync.provider.optima.domain.OptimaRaportResult;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaConnectionParameter;
import com.cybevo.saldeo.sync.provider.optima.statement.RaportBankRegisterListStatement;
import com.cybevo.saldeo.sync.provider.optima.statement.RaportDocumentDefinitionListStatement;
import com.cybevo.saldeo.sync.provider.optima.statement.RaportListStatement;
import com.cybevo.saldeo.sync.provider.optima.statement.RaportRegisterOrderNumberListStatement;
import com.cybevo.saldeo.sync.provider.optima.util.OptimaConnectionCallback;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RaportListQuery extends OptimaConnectionCallback<OptimaRaportResult>
{
    private static final Logger LOG = LoggerFactory.getLogger(RaportListQuery.class);
    /**
     * Passed to each of the four statements.
     */
    private final String companyProgramId;

    public RaportListQuery(OptimaConnectionParameter connParam, String companyProgramId)
    {
        super(connParam);
        this.companyProgramId = companyProgramId;
    }

    @Override
    protected OptimaRaportResult callback(Connection con) throws OptimaProviderException
    {
        // The fields are filled in a fixed order, and each setter receives its statement's result
        // as returned.
        OptimaRaportResult result = new OptimaRaportResult();
        result.setSettlements(new RaportListStatement(con, connParam, companyProgramId).execute());
        result.setDocumentDefinitions(new RaportDocumentDefinitionListStatement(con, connParam, companyProgramId).execute());
        result.setBankRegisters(new RaportBankRegisterListStatement(con, connParam, companyProgramId).execute());
        result.setRaportRegisterNumbers(new RaportRegisterOrderNumberListStatement(con, connParam, companyProgramId).execute());

        // Logs the whole result through its toString at debug level.
        LOG.debug("Fetched report: {}", result);
        return result;
    }
}
