/*
 * Lists the main dimensions restricted to rows with a non-zero WMR_Kategoria, using the base class
 * query and a logger named after the runtime class.
 */
package com.cybevo.saldeo.sync.provider.xl.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CategoryDimensionListStatement extends AbstractDimensionListStatement {

	public CategoryDimensionListStatement(Connection connection, ProviderParameters parameters,
			XlConnectionParameter connectionParameter, String companyProgramId) {
		super(connection, parameters, connectionParameter, companyProgramId);
	}

	@Override
	protected String getCategoryFilter() {
		return "WMR_Kategoria<>0";
	}
	
	@Override
	protected Logger getLogger() {
		// Uses only getClass(), so it works when called from the base constructor.
		return LoggerFactory.getLogger(getClass());
	}
}
