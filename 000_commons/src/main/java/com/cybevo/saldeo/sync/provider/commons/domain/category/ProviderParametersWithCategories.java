/*
 * Carries a list of categories in the same object as the inherited string parameter map. Unlike
 * the article, contractor and dimension results, it has no hasMoreResults flag.
 */
package com.cybevo.saldeo.sync.provider.commons.domain.category;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import java.util.List;

/**
 * Categories with the parameters of the next call.
 */
public class ProviderParametersWithCategories extends ProviderParameters {

	/**
	 * Null until setCategories is called; the getter returns the stored list itself.
	 */
	private List<Category> categories;

	public List<Category> getCategories() {
		return categories;
	}

	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}
}
