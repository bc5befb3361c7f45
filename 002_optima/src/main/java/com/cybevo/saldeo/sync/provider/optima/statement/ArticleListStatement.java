/*
 * Reads one page of CDN.Towary rows with Twr_NieAktywny = 0, left-joined to CDN.Kontrahenci for
 * Knt_Kod, and returns them in ProviderParametersWithArticles with new lastId and lastUpdate
 * bounds. TOP maxResults caps the page, and rows come in ascending Twr_TwrId order. The base class
 * supplies the lastId/lastUpdate filter and binds its values. Neither returned bound falls behind
 * the one passed in.
 */
package com.cybevo.saldeo.sync.provider.optima.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.article.Article;
import com.cybevo.saldeo.sync.provider.commons.domain.article.ArticleForeignCode;
import com.cybevo.saldeo.sync.provider.commons.domain.article.ProviderParametersWithArticles;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArticleListStatement extends
        ArticleOptimaStatementCallback<ProviderParametersWithArticles> {

    public final static Logger LOG = LoggerFactory
            .getLogger(ArticleListStatement.class);

    /**
     * %d takes the row limit, and both %s take companyProgramId as the database name.
     */
    private static final String QUERY = "SELECT Top %d t.Twr_TwrId ,t.Twr_Kod ,t.Twr_Nazwa, t.Twr_JM, t.Twr_KodDostawcy ,t.Twr_TS_Mod, kon.Knt_Kod FROM [%s].CDN.Towary as t left join [%s].CDN.Kontrahenci as kon on t.Twr_KntId = kon.Knt_KntId where Twr_NieAktywny = 0 ";
    private static final String QUERY_ORDER = " order by Twr_TwrId  asc";

    /** Maksymalna liczba artukułów w jednym zapytaniu */
    private int maxResults;

    public ArticleListStatement(Connection connection,
            String companyProgramId, ProviderParameters parameters,
            int maxResults) {
        super(connection, companyProgramId, parameters);
        this.maxResults = maxResults;
    }

    @Override
    protected ProviderParametersWithArticles callback() throws SQLException,
            OptimaProviderException {

        ProviderParametersWithArticles result = new ProviderParametersWithArticles();

        // The filter must sit between the WHERE and the ORDER BY. For example, with maxResults 100
        // and only lastId "42", the text ends "Twr_NieAktywny = 0  and  Twr_TwrId > ? order by
        // Twr_TwrId  asc" and 42 is bound.
        String query = String.format(QUERY + getFilterQueryPart()
                + QUERY_ORDER, maxResults, companyProgramId, companyProgramId);

        LOG.debug("Executing query: {}", query);

        if (parameters != null) {
            LOG.debug("Parameter's filtering: lastId={}; lastUpdate={}",
                    StringUtils.trimToEmpty(parameters.getLastId()),
                    StringUtils.trimToEmpty(parameters.getLastUpdate()));
        }

        ps = connection.prepareStatement(query);

        setQueryParameters(ps);

        // Seeding from the passed lastUpdate (epoch milliseconds as text) makes the running
        // maximum below start from it.
        Date lastUpdate = parameters != null && parameters.getLastUpdate() != null ? new Date(
                Long.parseLong(parameters.getLastUpdate())) : null;
        String lastId = null;
        resultSet = ps.executeQuery();

        List<Article> articles = new LinkedList<Article>();

        while (resultSet.next()) {
            Article article = new Article();
            // Because rows arrive in ascending order, lastId ends as the page's highest id.
            lastId = Long.toString(resultSet.getLong(1));
            article.setProgramId(lastId);
            article.setCode(resultSet.getString(2));
            article.setForDocuments(true);
            article.setForInvoices(false);
            article.setName(StringUtils.trimToNull(resultSet.getString(3)));
            article.setUnit(resultSet.getString(4));

            Date currentLastUpdate = resultSet.getTimestamp(6);

            String contractorArticleCode = resultSet.getString(5);
            String contractorShortName = resultSet.getString(7);

            // A foreign code is attached only when column 5 (Twr_KodDostawcy) and the joined
            // Knt_Kod are both non-blank, so rows with no matching contractor get none.
            if (StringUtils.isNotBlank(contractorShortName)
                    && StringUtils.isNotBlank(contractorArticleCode)) {
                List<ArticleForeignCode> foreignCodes = new ArrayList<ArticleForeignCode>(
                        1);
                ArticleForeignCode articleForeignCode = new ArticleForeignCode(
                        contractorShortName, contractorArticleCode);
                foreignCodes.add(articleForeignCode);
                article.setForeignCodes(foreignCodes);
            }

            // For example, a passed lastUpdate of 1000 with rows at 900 and 1500 ends at 1500.
            // With none passed, the first row's Twr_TS_Mod starts the maximum.
            if (lastUpdate == null) {
                lastUpdate = currentLastUpdate;
            }

            if (lastUpdate.compareTo(currentLastUpdate) < 0) {
                lastUpdate = currentLastUpdate;
            }

            articles.add(article);

        }

        result.setArticles(new ArrayList<Article>(articles));
        LOG.debug("Amount of fetched articles = {}", articles.size());

        // An empty page with no passed lastUpdate leaves it null, so the passed value is echoed
        // back.
        if (lastUpdate == null) {
            result.setLastUpdate(parameters != null ? parameters
                    .getLastUpdate() : null);
        } else {
            result.setLastUpdate(Long.toString(lastUpdate.getTime()));
        }
        // An empty page keeps the passed lastId; otherwise the page's highest id is used only when
        // it is greater. For example, passed "50" with a page ending at 40 keeps "50", while a
        // page ending at 60 gives "60".
        if (lastId == null) {
            result.setLastId(parameters != null ? parameters.getLastId() : null);
        } else if (parameters != null
                && parameters.getLastId() != null
                && (parameters.getLastId() == null || Long
                        .parseLong(lastId) <= Long.parseLong(parameters
                        .getLastId()))) {
            result.setLastId(parameters != null ? parameters.getLastId() : null);
        } else {
            result.setLastId(lastId);
        }

        LOG.debug("LastId: {}", result.getLastId());
        LOG.debug("LastUpdateDate: {}", result.getLastUpdate());

        return result;
    }

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    @Override
	protected String getQueryToCheckConnection() {
		// Returns the base query limited to one row with no filter or ordering, so nothing needs
		// binding.
		return String.format(QUERY, 1, companyProgramId, companyProgramId);
	}

}
