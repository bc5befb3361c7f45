/*
 * Reads one page of a company's dimensions after checking that the database is in a usable state.
 * Unless the operation status is NO, it runs four statements in order: a validation check that
 * aborts with an exception, a lookup of the last date, a count that uses that date, and the
 * listing, which gets the fetch size, count and date. The count compared with the
 * SYNCHRONIZED_DIMENSIONS fetch size sets hasMoreResults.
 */
package com.cybevo.saldeo.sync.provider.mssql.query;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderOperation;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.dimension.ProviderParametersWithDimensions;
import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlConnectionParameter;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlProviderOperationSupportOperationStatus;
import com.cybevo.saldeo.sync.provider.mssql.statement.DimensionCountStatement;
import com.cybevo.saldeo.sync.provider.mssql.statement.DimensionLastDateStatement;
import com.cybevo.saldeo.sync.provider.mssql.statement.DimensionListStatement;
import com.cybevo.saldeo.sync.provider.mssql.statement.DimensionValidationStatement;
import com.cybevo.saldeo.sync.provider.mssql.util.MssqlConnectionCallback;

import java.sql.Connection;
import java.util.Collections;

/**
 * Class reads dimensions of the company with id passed as argument. 
 *
 */
public class DimensionListQuery extends MssqlConnectionCallback<ProviderParametersWithDimensions> {
	
	private ProviderParameters providerParameters;
	
	private String companyProgramId;
	
	private MssqlProviderOperationSupportOperationStatus status;
	
	/**
	 * @param connParam
	 * @param status
	 * @param providerParameters
	 * @param companyProgramId
	 */
	public DimensionListQuery(
			final MssqlConnectionParameter connParam, 
			final MssqlProviderOperationSupportOperationStatus status,
			final ProviderParameters providerParameters, final String companyProgramId) {
		super(connParam);
		this.providerParameters = providerParameters;
		this.companyProgramId = companyProgramId;
		this.status = status;		
	}

	/**
	 * @return {@link ProviderParametersWithDimensions}
	 * @throws MssqlProviderException in case of problems during query execution.
	 */
	@Override
	protected ProviderParametersWithDimensions callback(Connection con) throws MssqlProviderException {
		if (status.isNo()) {
			return createEmptyResults();
		}
		
		// When validation fails the call throws instead of returning data; the Polish message
		// names the company and says that one dimension_code value carries several different
		// dimension_type values.
		if (!isValid(con)) {
			throw new MssqlProviderException(String.format("Nieprawidłowy stan bazy dla firmy %s. Wymiar (kolumna %s) posiada wiele różnych typów wymiarów (kolumna %s).", 
					companyProgramId, "dimension_code", "dimension_type"));
		}
		
		int fetchSize = this.connParam.getFetchSizeParameters().getFetchSize(ProviderOperation.SYNCHRONIZED_DIMENSIONS);
		// The last date is read first because both the count and the listing are given this same
		// value, so both work from one date.
		String actualLastDate = getLastDate(con);
		int dimensionNumber = getDimensionNumber(con, actualLastDate);
		ProviderParametersWithDimensions execute = new DimensionListStatement(con, companyProgramId, providerParameters, fetchSize, dimensionNumber, actualLastDate).execute();
		// More results exist only when the count exceeds the fetch size, e.g. 150 dimensions with
		// fetch size 100 gives true, 100 gives false.
		execute.setHasMoreResults(dimensionNumber > fetchSize);
		
		return execute;
	}
	
	private ProviderParametersWithDimensions createEmptyResults() {
		ProviderParametersWithDimensions providerParametersWithDimensions = new ProviderParametersWithDimensions();
		providerParametersWithDimensions.setDimensions(Collections.emptyList());
		providerParametersWithDimensions.setHasMoreResults(false);
		return providerParametersWithDimensions;
	}
	
	/**
	 * Counts with the same company, parameters and last date that the listing receives.
	 */
	private int getDimensionNumber(final Connection con, final String actualLastDate) throws MssqlProviderException {
		return new DimensionCountStatement(con, this.companyProgramId, this.providerParameters, actualLastDate).execute();
	}
	
	/**
	 * Returns a boxed Boolean that callback negates, so the statement must not yield null.
	 */
	private Boolean isValid(final Connection con) throws MssqlProviderException {
		return new DimensionValidationStatement(con, companyProgramId).execute();
	}
	
	private String getLastDate(final Connection con) throws MssqlProviderException {
		return new DimensionLastDateStatement(con, this.companyProgramId).execute();
	}
}
