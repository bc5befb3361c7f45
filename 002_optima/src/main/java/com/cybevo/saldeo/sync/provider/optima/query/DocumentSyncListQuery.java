/*
 * Collects document synchronization entries from the Optima database in two stages, VAV first and
 * then EDN, over one connection, and merges them into one ProviderParametersWithDocumentSync. The
 * caller's parameters carry both stages' keys, told apart by the VAV or EDN prefix:
 * prepareParameters selects one stage's keys and puts them without the prefix, and prepareResults
 * adds the prefix back to every key a stage returns. Each stage runs a count statement before its
 * list statement, and the VAV count decides whether EDN runs and how many rows it may fetch.
 * SELECT permission failures on VATAtrybutyView get a Polish display message before the exception
 * is rethrown.
 */
package com.cybevo.saldeo.sync.provider.optima.query;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderOperation;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.documentsync.DocumentSync;
import com.cybevo.saldeo.sync.provider.commons.domain.documentsync.ProviderParametersWithDocumentSync;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaExceptionUtils;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaConnectionParameter;
import com.cybevo.saldeo.sync.provider.optima.statement.DocumentSyncCountEDNStatement;
import com.cybevo.saldeo.sync.provider.optima.statement.DocumentSyncCountVAVStatement;
import com.cybevo.saldeo.sync.provider.optima.statement.DocumentSyncListEDNStatement;
import com.cybevo.saldeo.sync.provider.optima.statement.DocumentSyncListVAVStatement;
import com.cybevo.saldeo.sync.provider.optima.util.OptimaConnectionCallback;

import java.sql.Connection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes {@link DocumentSyncListVAVStatement} and {@link DocumentSyncListEDNStatement}.
 *
 */
public class DocumentSyncListQuery extends OptimaConnectionCallback<ProviderParametersWithDocumentSync>
{
    private static final Logger LOG = LoggerFactory.getLogger(DocumentSyncListQuery.class);

    /**
     * Passed unchanged to all four count and list statements.
     */
    private String companyProgramId;

    /**
     * Holds the prefixed keys for both stages and may be null; on the early return below it is
     * read again so the EDN keys survive the round trip.
     */
    private ProviderParameters parameters;

    /**
     * Used as key prefixes through startsWith and string concatenation, despite the SUFFIX names.
     */
    static final String VAV_SUFFIX = "VAV";
    static final String EDN_SUFFIX = "EDN";

    public DocumentSyncListQuery(OptimaConnectionParameter connParam, String companyProgramId, ProviderParameters parameters)
    {
        super(connParam);
        this.companyProgramId = companyProgramId;
        this.parameters = parameters;
    }

    @Override
    protected ProviderParametersWithDocumentSync callback(Connection con) throws OptimaProviderException
    {
        try {
            // Starts with an empty mutable list so prepareResults can append both stages'
            // documents in order, VAV before EDN.
            ProviderParametersWithDocumentSync results = new ProviderParametersWithDocumentSync();
            List<DocumentSync> documentSyncs = new LinkedList<DocumentSync>();
            results.setDocumentSyncs(documentSyncs);

            ProviderParameters vavParameters = prepareParameters(VAV_SUFFIX, parameters);

            // The count uses the same VAV-scoped parameters as the list, so it measures the
            // backlog that the list statement pages through.
            Integer documentsVAVSize = new DocumentSyncCountVAVStatement(con, companyProgramId, vavParameters).execute();
            // The per-operation row limit comes from the connection settings and is shared by both
            // stages.
            int fetchSize = connParam.getFetchSize().getFetchSize(ProviderOperation.SYNCHRONIZED_DOCUMENT_SYNC);
            DocumentSyncListVAVStatement documentSyncListVAVStatement = new DocumentSyncListVAVStatement(companyProgramId,
                    vavParameters, con, fetchSize);
            ProviderParametersWithDocumentSync vavResults = documentSyncListVAVStatement.execute();

            prepareResults(results, VAV_SUFFIX, vavResults);

            // fetch no more synchronization until all VAV documents are synchronized to Saldeo
            if (documentsVAVSize > fetchSize)
            {
                // The EDN statements are not run at all here, and the EDN keys go back as they came.
                // The caller is told to come back once the VAV backlog has shrunk.
                if (parameters != null)
                {
                    // Only keys that start with the EDN prefix are copied, with the prefix kept,
                    // because the EDN stage did not run and returned no keys of its own.
                    parameters.getParameters().keySet().stream().filter(key -> key.startsWith(EDN_SUFFIX))
                            .forEach(key -> results.put(key, parameters.get(key)));
                }
                results.setHasMoreResults(true);
                return results;
            }

            ProviderParameters ednParameters = prepareParameters(EDN_SUFFIX, parameters);

            // The count is taken before the list runs and is compared below with the reduced fetch
            // size.
            Integer documentsEDNSize = new DocumentSyncCountEDNStatement(con, companyProgramId, ednParameters).execute();
            if (documentsVAVSize <= fetchSize)
            {
                // EDN gets only the part of the limit that VAV left over: with a fetch size of 100
                // and 30 VAV documents, EDN may fetch 70.
                fetchSize -= documentsVAVSize;
            }
            DocumentSyncListEDNStatement documentSyncListEDNStatement = new DocumentSyncListEDNStatement(companyProgramId, ednParameters,
                    con, fetchSize);
            ProviderParametersWithDocumentSync ednResults = documentSyncListEDNStatement.execute();

            prepareResults(results, EDN_SUFFIX, ednResults);

            // set to true when there are more documents in EDN to look for
            results.setHasMoreResults(documentsEDNSize > fetchSize);
   
            return results;
        }
        catch (OptimaProviderException ope)
        {
            // The full stack trace includes the text of nested causes, so the database's own error
            // message can be matched in either language.
            String error = ExceptionUtils.getStackTrace(ope);
            if (error.contains("VATAtrybutyView"))
                if (error.contains("Nie przyznano uprawnienia SELECT") || 
                        error.contains("The SELECT permission was denied"))
                {
                    // The display message names the database when its name can be found in the
                    // error text, and falls back to a generic message otherwise.
                    String dbname = OptimaExceptionUtils.findDatabaseName(error);
                    LOG.debug("VATAtrybutyView ERROR FOUND");
                    if (dbname != null)
                        ope.setDisplayMessage("Nie przyznano uprawnień 'SELECT' do widoku VATAtrybutyView w bazie danych: " + 
                            dbname + ". Skonfiguruj poprawnie prawa użytkownika do bazy danych.");
                    else
                        ope.setDisplayMessage("Nie przyznano uprawnień 'SELECT' do widoku VATAtrybutyView. Skonfiguruj poprawnie prawa użytkownika do bazy danych.");
                }
    
            // The exception is rethrown in every case, whether or not a display message was set.
            throw ope;
        }
    }

    /**
     * An instance of this class is what prepareParameters returns for non-empty input; its put
     * passes each call on to the outer parameters field.
     */
    private class ProviderParametersInner extends ProviderParameters
    {
        @Override
        public String put(String key, String value)
        {
            return parameters.put(key, value);
        }
    };

    /**
     * Null or empty parameters are returned as they are. Otherwise every key that starts with the
     * suffix is put again with the suffix removed. replaceAll treats the suffix as a regular
     * expression and removes every occurrence, so a key such as VAVxVAV becomes x.
     */
    private ProviderParameters prepareParameters(String suffix, ProviderParameters parameters)
    {
        if (parameters != null && parameters.getParameters() != null && !parameters.getParameters().isEmpty())
        {
            ProviderParametersInner inner = new ProviderParametersInner();
            for (Map.Entry<String, String> entry : parameters.getParameters().entrySet())
            {
                if (entry.getKey().startsWith(suffix))
                {
                    inner.put(entry.getKey().replaceAll(suffix, ""), entry.getValue());
                }
            }
            return inner;
        }
        return parameters;
    }

    private void prepareResults(ProviderParametersWithDocumentSync results, String suffix, ProviderParametersWithDocumentSync partialResults)
    {
        // Null or empty document lists are skipped, so a stage that found nothing leaves the
        // combined list untouched.
        if (partialResults.getDocumentSyncs() != null && !partialResults.getDocumentSyncs().isEmpty())
        {
            results.getDocumentSyncs().addAll(partialResults.getDocumentSyncs());
        }
        if (partialResults.getParameters() != null && !partialResults.getParameters().isEmpty())
        {
            for (Map.Entry<String, String> entry : partialResults.getParameters().entrySet())
            {
                // The stage prefix is added back, so a returned key k comes out as VAVk or EDNk,
                // matching what prepareParameters will select on the next call.
                results.put(suffix + entry.getKey(), entry.getValue());
            }
        }
    }

}
