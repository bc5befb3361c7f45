/*
 * Answers an article request in two database steps on one connection: it counts the matching
 * articles, then fetches at most one page of them, and marks the page as incomplete when the count
 * is larger than the page size.
 */
package com.cybevo.saldeo.sync.provider.optima.query;

import com.cybevo.saldeo.sync.provider.commons.domain.article.ProviderParametersWithArticles;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderOperation;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaConnectionParameter;
import com.cybevo.saldeo.sync.provider.optima.statement.ArticleCountStatement;
import com.cybevo.saldeo.sync.provider.optima.statement.ArticleListStatement;
import com.cybevo.saldeo.sync.provider.optima.util.OptimaConnectionCallback;

import java.sql.Connection;

/**
 * Returns articles selected by {@link ProviderParameters}, limited to the configured fetch size.
 * <p>
 * {@link ProviderParametersWithArticles} also tells whether the total number of matching articles exceeds the fetch
 * size.
 */
public class ArticleListQuery extends OptimaConnectionCallback<ProviderParametersWithArticles> {

    /**
     * Passed unchanged to both the count and the list statement, so both see the same selection.
     */
    private ProviderParameters parameters;

    private String companyProgramId;

    public ArticleListQuery(OptimaConnectionParameter connectionParameter, String companyProgramId,
                            ProviderParameters parameters) {
        super(connectionParameter);
        this.companyProgramId = companyProgramId;
        this.parameters = parameters;
    }

    @Override
    protected ProviderParametersWithArticles callback(Connection con) throws OptimaProviderException {
        // Total number of matching articles, whatever the page size; it is compared with fetchSize
        // below.
        Integer articlesSize = new ArticleCountStatement(con, companyProgramId, parameters).execute();
        // Page size configured for the article operation, also handed to the list statement as its
        // limit.
        int fetchSize = connParam.getFetchSize().getFetchSize(ProviderOperation.SYNCHRONIZED_ARTICLES);
        ProviderParametersWithArticles execute = new ArticleListStatement(con, companyProgramId, parameters, fetchSize)
                .execute();
        // Example: 250 matching articles with a fetch size of 100 gives true, while exactly 100
        // gives false because the comparison is strict.
        execute.setHasMoreResults(articlesSize > fetchSize);
        return execute;
    }

}
