package com.cybevo.saldeo.sync.provider.commons.domain.article;

/**
 * The code under which a contractor knows an article.
 */
public class ArticleForeignCode {

	private final String contractorShortName;

	private final String contractorArticleCode;

	public ArticleForeignCode(String contractorShortName, String contractorArticleCode) {
		this.contractorShortName = contractorShortName;
		this.contractorArticleCode = contractorArticleCode;
	}
}
