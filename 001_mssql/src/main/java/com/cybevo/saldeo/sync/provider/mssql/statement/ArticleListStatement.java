/*
 * Fetches one page of articles from saldeo_articles, ordered by id ascending and limited with TOP
 * to the fetch size, and maps each row to an Article. It also works out the lastId and lastUpdate
 * cursor values for the next call. The base class supplies the where clause, its parameter
 * binding, the modification-date column name and laterLastUpdate. The callback builds the query,
 * binds it, reads the rows and then merges the page's cursor values with the incoming ones.
 * Columns beyond the fixed common list become per-article program parameters.
 */
package com.cybevo.saldeo.sync.provider.mssql.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.article.Article;
import com.cybevo.saldeo.sync.provider.commons.domain.article.ArticleForeignCode;
import com.cybevo.saldeo.sync.provider.commons.domain.article.ProviderParametersWithArticles;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProgramParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;
import com.cybevo.saldeo.sync.provider.mssql.model.ArticleSyncForStrategy;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlConnectionParameter;
import com.cybevo.saldeo.sync.provider.mssql.util.MssqlModificationCommonStatementCallback;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArticleListStatement extends MssqlModificationCommonStatementCallback<ProviderParametersWithArticles> {

    /**
     * The placeholders are, in order: the row limit, the database name, the optional where clause
     * (empty when no filter is set) and the ordering column.
     */
    private static final String QUERY = "SELECT Top %d * from [%s].dbo.saldeo_articles %s order by %s asc";
    /**
     * The code below reads these columns by list index (0 id, 1 code, 2 name, 3 unit, 4 contractor
     * article code, 5 pkwiu, 6 contractor short name), so reordering the list changes which field
     * gets which value.
     */
    private static final List<String> COLUMN_NAMES_COMMON = Arrays.asList("id", "article_code", "article_name", "article_unit", "article_contractor_article_code",
            "article_pkwiu", "article_contractor_short_name", "last_update", "is_active");
    public static final Logger LOG = LoggerFactory.getLogger(ArticleListStatement.class);
    private int maxResults;
    private String companyProgramId;
    private Connection connection;
    private MssqlConnectionParameter connParam;

    public ArticleListStatement(Connection con, MssqlConnectionParameter connParam, String companyProgramId, ProviderParameters parameters, int fetchSize) {
        super(parameters);
        this.connection = con;
        this.connParam = connParam;
        this.maxResults = fetchSize;
        this.companyProgramId = companyProgramId;
    }

    @Override
    protected String getEntryIdColumnName() {
        return "id";
    }

    @Override
    protected ProviderParametersWithArticles callback() throws SQLException, MssqlProviderException {
        ProviderParametersWithArticles result = new ProviderParametersWithArticles();

        // Ordering ascending by the id column means the last row read carries the page's highest
        // id, which the lastId logic below relies on.
        String query = String.format(QUERY, maxResults, companyProgramId, isParameterSet() ? " where " + getFilterQueryPart() : "", getEntryIdColumnName());

        LOG.debug("Executing query: {}", query);

        if (parameters != null) {
            LOG.debug("Parameter's filtering: lastId={}; lastUpdate={}", StringUtils.trimToEmpty(parameters.getLastId()), StringUtils.trimToEmpty(parameters.getLastUpdate()));

        }

        ps = connection.prepareStatement(query);
        setQueryParameters(ps);
        Date lastUpdate = null;
        String lastId = null;
        resultSet = ps.executeQuery();
        ResultSetMetaData metaData = resultSet.getMetaData();

        final List<String> programParametersColumns = new ArrayList<String>(metaData.getColumnCount());
        for (int i = 1; i < metaData.getColumnCount() + 1; ++i) {
            programParametersColumns.add(metaData.getColumnName(i).toLowerCase());
        }

        // Whatever columns remain are the extra ones. For example, a table with the common columns
        // plus vat_rate leaves only vat_rate here.
        programParametersColumns.removeAll(COLUMN_NAMES_COMMON);

        List<Article> articles = new LinkedList<>();

        // Both strategy flags are read once per call and applied to every article on the page.
        boolean forDocuments = connParam.isArticleSyncFor(ArticleSyncForStrategy.FOR_DOCUMENTS);
        boolean forInvoices = connParam.isArticleSyncFor(ArticleSyncForStrategy.FOR_INVOICES);
        
        while (resultSet.next()) {
            Article article = new Article();
            article.setCode(StringUtils.trimToNull(resultSet.getString(COLUMN_NAMES_COMMON.get(1))));
            article.setName(StringUtils.trimToNull(resultSet.getString(COLUMN_NAMES_COMMON.get(2))));
            article.setPkwiu(StringUtils.trimToNull(resultSet.getString(COLUMN_NAMES_COMMON.get(5))));
            // getLong returns 0 for a NULL id, so such a row would get program id "0".
            article.setProgramId(Long.toString(resultSet.getLong(COLUMN_NAMES_COMMON.get(0))));
            article.setUnit(StringUtils.trimToNull(resultSet.getString(COLUMN_NAMES_COMMON.get(3))));
            article.setForInvoices(forInvoices);
            article.setForDocuments(forDocuments);

            String contractorArticleCode = StringUtils.trimToNull(resultSet.getString(COLUMN_NAMES_COMMON.get(4)));
            String contractorShortName = StringUtils.trimToNull(resultSet.getString(COLUMN_NAMES_COMMON.get(6)));

            // A foreign code is attached only when both the contractor article code and the
            // contractor short name are non-blank. Otherwise the article's foreign codes are left
            // unset.
            if (StringUtils.isNotBlank(contractorArticleCode) && StringUtils.isNotBlank(contractorShortName)) {
                List<ArticleForeignCode> foreignCodes = new ArrayList<>(1);
                ArticleForeignCode articleForeignCode = new ArticleForeignCode(contractorShortName, contractorArticleCode);
                foreignCodes.add(articleForeignCode);
                article.setForeignCodes(foreignCodes);
            }

            Date currentLastUpdate = resultSet.getTimestamp(getEntryModificationDateColumnName());

            // The first row seeds lastUpdate. Each later row replaces it only when that row's date
            // is later, so after the loop it holds the page's maximum modification date.
            if (lastUpdate == null) {
                lastUpdate = currentLastUpdate;
            }

            // This is overwritten on every row, and because of the id ordering it ends as the
            // page's largest id.
            lastId = Long.toString(resultSet.getLong(this.getEntryIdColumnName()));

            if (lastUpdate.compareTo(currentLastUpdate) < 0) {
                lastUpdate = currentLastUpdate;
            }

            if (!programParametersColumns.isEmpty()) {
                // This local deliberately shares its name with the inherited parameters field and
                // hides it inside this block. It collects only non-blank extra-column values.
                MssqlArticleProgramParameter parameters = new MssqlArticleProgramParameter();
                for (String column : programParametersColumns) {
                    String value = StringUtils.trimToNull(resultSet.getString(column));
                    if (value != null) {
                        parameters.put(column.toLowerCase(), value);
                    }
                }
                article.setProgramParameters(parameters);
            }

            articles.add(article);
        }

        result.setArticles(articles);
        LOG.debug("companyProgramId: {}; Found artcles size: {} ", this.companyProgramId, articles.size());

        // An empty page returns the incoming lastUpdate unchanged, or null when no parameters were
        // given.
        if (lastUpdate == null) {
            result.setLastUpdate(this.parameters != null ? this.parameters.getLastUpdate() : null);
        } else {
            result.setLastUpdate(laterLastUpdate(lastUpdate));
        }

        if (lastId == null) {
            result.setLastId(this.parameters != null ? this.parameters.getLastId() : null);
        } else {
            // The page's lastId is used only if no earlier id exists or it is numerically larger,
            // so the cursor never moves back. For example, incoming 120 with page max 150 gives
            // 150, while incoming 120 with page max 100 keeps 120.
            if (this.parameters == null || this.parameters.getLastId() == null || (this.parameters.getLastId() != null && Long.parseLong(lastId) > Long.parseLong(this.parameters.getLastId()))) {
                result.setLastId(lastId);
            } else {
                result.setLastId(this.parameters != null ? this.parameters.getLastId() : null);
            }
        }

        LOG.debug("LastId: {}", result.getLastId());
        LOG.debug("LastUpdateDate: {}", result.getLastUpdate());
        return result;
    }

    /**
     * Program parameters keyed by lowercased column name, holding trimmed non-blank values.
     */
    public class MssqlArticleProgramParameter extends HashMap<String, String> implements ProgramParameters {
    }

}
