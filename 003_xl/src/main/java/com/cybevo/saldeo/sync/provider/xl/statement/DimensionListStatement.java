/*
 * Supplies the dimension-list base class with a category filter, WMR_Kategoria=0, and a logger;
 * the query and row mapping come from that base class.
 */
package com.cybevo.saldeo.sync.provider.xl.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads all dimensions except cost structure. Returns list of {@link XlDimension}.
 * 
 * @see DimensionCostStructureStatement
 */
public class DimensionListStatement extends AbstractDimensionListStatement {

	public DimensionListStatement(Connection connection, ProviderParameters parameters,
			XlConnectionParameter connectionParameter, String companyProgramId) {
		super(connection, parameters, connectionParameter, companyProgramId);
	}

	@Override
	protected String getCategoryFilter() {
		// Returned as a bare condition, with no WHERE keyword.
		return "WMR_Kategoria=0";
	}

	@Override
	protected Logger getLogger() {
		// Looked up on each call for the runtime class, so a subclass logs under its own name.
		return LoggerFactory.getLogger(this.getClass());
	}
}
