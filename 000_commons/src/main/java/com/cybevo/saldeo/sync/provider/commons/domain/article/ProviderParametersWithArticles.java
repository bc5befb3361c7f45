package com.cybevo.saldeo.sync.provider.commons.domain.article;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import java.util.List;

/**
 * One page of articles with the parameters of the next call.
 */
public class ProviderParametersWithArticles extends ProviderParameters {

	private List<Article> articles;

	private boolean hasMoreResults;

	public void setArticles(List<Article> articles) {
		this.articles = articles;
	}

	public void setHasMoreResults(boolean hasMoreResults) {
		this.hasMoreResults = hasMoreResults;
	}
}
