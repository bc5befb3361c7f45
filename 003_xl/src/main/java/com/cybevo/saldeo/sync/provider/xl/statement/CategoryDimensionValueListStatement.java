/*
 * Lists dimension values restricted to a non-zero WMR_Kategoria, reads each value's code from the
 * WMR_Konto column and accepts every complete value.
 */
package com.cybevo.saldeo.sync.provider.xl.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.xl.domain.XlDimensionValue;
import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CategoryDimensionValueListStatement extends AbstractDimensionValueListStatement {

	/**
	 * Column 6 of the base query's select list, which is WMR_Konto.
	 */
	private static final int WMR_Konto = 6;

	public CategoryDimensionValueListStatement(Connection connection, ProviderParameters parameters,
			XlConnectionParameter connectionParameter, String companyProgramId) {
		super(connection, parameters, connectionParameter, companyProgramId);
	}

	@Override
	protected String getCategoryFilter() {
		return "WMR_Kategoria<>0";
	}

	@Override
	protected Logger getLogger() {
		return LoggerFactory.getLogger(getClass());
	}

	@Override
	protected void setCode(XlDimensionValue value, ResultSet rs) {
		try {
			// If reading the column throws, the code is set to null and the row is still kept.
			value.setCode(rs.getString(WMR_Konto));
		} catch (SQLException e) {
			value.setCode(null);
		}
	}

	@Override
	protected boolean isProperToAdd(XlDimensionValue dv) throws XlProviderException {
		// Every value the base class manages to build is added.
		return true;
	}
}
