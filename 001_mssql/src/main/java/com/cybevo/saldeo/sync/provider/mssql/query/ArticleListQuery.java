/*
 * Reads one page of a company's articles over a given connection, unless the operation status is
 * NO, in which case an empty result comes back without touching the database. Otherwise it first
 * counts matching articles, then lists them with the fetch size configured for
 * SYNCHRONIZED_ARTICLES, and flags whether more rows remain beyond that page.
 */
package com.cybevo.saldeo.sync.provider.mssql.query;

import com.cybevo.saldeo.sync.provider.commons.domain.article.ProviderParametersWithArticles;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderOperation;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlConnectionParameter;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlProviderOperationSupportOperationStatus;
import com.cybevo.saldeo.sync.provider.mssql.statement.ArticleCountStatement;
import com.cybevo.saldeo.sync.provider.mssql.statement.ArticleListStatement;
import com.cybevo.saldeo.sync.provider.mssql.util.MssqlConnectionCallback;

import java.sql.Connection;
import java.util.Collections;

/**
 * Class reads articles of the company with id passed as argument. 
 *
 */
public class ArticleListQuery extends MssqlConnectionCallback<ProviderParametersWithArticles> {
	
	private ProviderParameters providerParameters;
	
	private String companyProgramId;
	
	/**
	 * Only the NO value changes behavior here; YES and UNKNOWN both run the queries.
	 */
	private MssqlProviderOperationSupportOperationStatus status;
	
	/**
	 * @param connParam
	 * @param status
	 * @param providerParameters
	 * @param companyProgramId
	 */
	public ArticleListQuery(
			final MssqlConnectionParameter connParam, 
			final MssqlProviderOperationSupportOperationStatus status,
			final ProviderParameters providerParameters, final String companyProgramId) {
		super(connParam);
		this.providerParameters = providerParameters;
		this.companyProgramId = companyProgramId;
		this.status = status;		
	}

	/**
	 * @return read articles, empty if the operation is not supported.
	 * @throws MssqlProviderException in case of problems during query execution.
	 */
	@Override
	protected ProviderParametersWithArticles callback(Connection con) throws MssqlProviderException {
		if (status.isNo()) {
			return createEmptyResults();
		}
		// The count runs as its own statement before the listing and is used only to decide the
		// hasMoreResults flag.
		Integer articlesSize = new ArticleCountStatement(con, providerParameters, companyProgramId).execute();
		int fetchSize = this.connParam.getFetchSizeParameters().getFetchSize(ProviderOperation.SYNCHRONIZED_ARTICLES);
		ProviderParametersWithArticles execute = new ArticleListStatement(con, this.connParam, companyProgramId, providerParameters, fetchSize).execute();
		// More results exist only when the count exceeds one page: 250 articles with fetch size
		// 100 gives true, exactly 100 gives false.
		execute.setHasMoreResults(articlesSize > fetchSize);
		
		return execute;
	}

	/**
	 * Empty list with hasMoreResults false, so callers see a finished, empty page.
	 */
	private ProviderParametersWithArticles createEmptyResults() {
		ProviderParametersWithArticles providerParametersWithArticles = new ProviderParametersWithArticles();
		providerParametersWithArticles.setArticles(Collections.emptyList());
		providerParametersWithArticles.setHasMoreResults(false);
		return providerParametersWithArticles;
	}
}
