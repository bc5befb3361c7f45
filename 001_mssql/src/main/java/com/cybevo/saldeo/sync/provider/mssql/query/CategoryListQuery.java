/*
 * Reads a company's categories over a given connection, returning an empty list without any
 * database work when the operation status is NO. Unlike the article and contractor queries, it
 * runs no count and sets no hasMoreResults flag itself; the listing statement's result is returned
 * as it comes.
 */
package com.cybevo.saldeo.sync.provider.mssql.query;

import com.cybevo.saldeo.sync.provider.commons.domain.category.ProviderParametersWithCategories;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlConnectionParameter;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlProviderOperationSupportOperationStatus;
import com.cybevo.saldeo.sync.provider.mssql.statement.CategoryListStatement;
import com.cybevo.saldeo.sync.provider.mssql.util.MssqlConnectionCallback;

import java.sql.Connection;
import java.util.Collections;

/**
 * Class reads categories of the company with id passed as argument. 
 *
 */
public class CategoryListQuery extends MssqlConnectionCallback<ProviderParametersWithCategories> {
	
	private ProviderParameters providerParameters;
	
	private String companyProgramId;
	
	/**
	 * Only NO short-circuits; YES and UNKNOWN both go on to query the database.
	 */
	private MssqlProviderOperationSupportOperationStatus status;
	
	/**
	 * @param connParam
	 * @param status
	 * @param providerParameters
	 * @param companyProgramId
	 */
	public CategoryListQuery(
			final MssqlConnectionParameter connParam, 
			final MssqlProviderOperationSupportOperationStatus status,
			final ProviderParameters providerParameters, final String companyProgramId) {
		super(connParam);
		this.providerParameters = providerParameters;
		this.companyProgramId = companyProgramId;
		this.status = status;
	}

	/**
	 * @return read categories, empty if the operation is not supported.
	 * @throws MssqlProviderException in case of problems during query execution.
	 */
	@Override
	protected ProviderParametersWithCategories callback(Connection con) throws MssqlProviderException {
		if (status.isNo()) {
			return createEmptyResults();
		}
		// Paging input comes only from providerParameters; no fetch size is passed to the
		// statement.
		return new CategoryListStatement(con, companyProgramId, providerParameters).execute();
	}

	/**
	 * Only the category list is set here; any other fields keep whatever the new object starts
	 * with.
	 */
	private ProviderParametersWithCategories createEmptyResults() {
		ProviderParametersWithCategories providerParametersWithCategories = new ProviderParametersWithCategories();
		providerParametersWithCategories.setCategories(Collections.emptyList());
		return providerParametersWithCategories;
	}
}
