/*
 * Plain variant of AbstractDimensionValueListStatement: its hooks supply the WMR_Kategoria=0
 * filter, accept every value read, and take each value's code from its name.
 */
package com.cybevo.saldeo.sync.provider.xl.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.xl.domain.XlDimensionValue;
import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;

import java.sql.Connection;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimensionValueListStatement extends AbstractDimensionValueListStatement {

	public DimensionValueListStatement(Connection connection, ProviderParameters parameters, XlConnectionParameter connectionParameter,
			String companyProgramId) {
		super(connection, parameters, connectionParameter, companyProgramId);
	}

	@Override
	protected String getCategoryFilter() {
		return "WMR_Kategoria=0";
	}

	@Override
	protected Logger getLogger() {
		// getClass() ties the logger to the runtime class, so a subclass logs under its own name.
		return LoggerFactory.getLogger(getClass());
	}

	@Override
	protected boolean isProperToAdd(XlDimensionValue value) throws XlProviderException {
		return true;
	}

	@Override
	protected void setCode(XlDimensionValue value, ResultSet rs) {
		// No column of the row is read, so a value named X also gets the code X.
		value.setCode(value.getName());
	}

}
