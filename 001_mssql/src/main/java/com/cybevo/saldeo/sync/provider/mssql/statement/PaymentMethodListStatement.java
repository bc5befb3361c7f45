/*
 * Reads every row of the saldeo_payment_methods table in the company's database into PaymentMethod
 * objects and builds an MD5 signature of the rows so that unchanged data can be skipped. Call it
 * through the inherited execute(): callback() stores its statement and result set in the inherited
 * ps and resultSet fields, and execute() closes them afterwards. Any column beyond the four common
 * ones becomes a per-method program parameter. If the signature matches the incoming md5Last, the
 * returned list is emptied.
 */
package com.cybevo.saldeo.sync.provider.mssql.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProgramParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.paymentmethod.PaymentMethod;
import com.cybevo.saldeo.sync.provider.commons.domain.paymentmethod.ProviderParametersWithPaymentMethods;
import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;
import com.cybevo.saldeo.sync.provider.mssql.util.MssqlModificationCommonStatementCallback;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetch all payment methods from program.
 *
 */
@SuppressWarnings("serial")
public class PaymentMethodListStatement
		extends MssqlModificationCommonStatementCallback<ProviderParametersWithPaymentMethods> {

	/**
	 * Holds the extra column values of one payment method, keyed by lower-cased column name; as a
	 * non-static inner class, each instance is tied to the enclosing statement.
	 */
	public class MssqlPaymentMethodProgramParameter extends HashMap<String, String>
			implements ProgramParameters {
	}

	/**
	 * Main select from program.
	 */
	private static final String QUERY =
			"SELECT * from [%s].dbo.saldeo_payment_methods order by id, payment_method_name, payment_method_program_id asc";

	/**
	 * Required column in result set. Other will be program parameters.
	 */
	private static final List<String> COLUMN_NAMES_COMMON = Arrays.asList(
			new String[] {"id", "payment_method_name", "payment_method_program_id", "last_update"});

	/**
	 * Local logger.
	 */
	public static final Logger LOG = LoggerFactory.getLogger(PaymentMethodListStatement.class);

	/**
	 * Database connection.
	 */
	private Connection connection;

	/**
	 * Company program id - database name.
	 */
	private String companyProgramId;

	/**
	 * Constructor.
	 */
	public PaymentMethodListStatement(Connection con, String companyProgramId,
			ProviderParameters parameters) {
		// The parameters may be null; updateParameters then never reports "no change", so the full
		// list is always returned.
		super(parameters);
		this.connection = con;
		this.companyProgramId = companyProgramId;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.cybevo.saldeo.sync.provider.mssql.util.MssqlStatementCallback#callback()
	 */
	@Override
	protected ProviderParametersWithPaymentMethods callback() throws SQLException,
			MssqlProviderException {

		ProviderParametersWithPaymentMethods result = new ProviderParametersWithPaymentMethods();

		// database name is a bracketed identifier, so a closing bracket is doubled
		String query = String.format(QUERY, StringUtils.replace(companyProgramId, "]", "]]"));
		LOG.debug("Executing query: {}", query);

		// check parameters - logging
		if (parameters != null && StringUtils.isNotBlank(parameters.get(MD5_LAST))) {
			LOG.debug(companyProgramId + "; PARAMETERS ON START; md5Last: ["
					+ StringUtils.trimToEmpty(parameters.get(MD5_LAST)) + "]");
		}

		// These go into the inherited fields rather than locals so that execute() can close them
		// even when reading the rows fails.
		ps = connection.prepareStatement(query);
		resultSet = ps.executeQuery();

		// This call must come after executeQuery, because the names are read from the result set
		// metadata. They are lower-cased, stripped of the four common columns and sorted, so a
		// table with only those columns gives an empty list.
		List<String> programParametersColumns = getProgramParametersColumnNames(COLUMN_NAMES_COMMON);

		List<PaymentMethod> paymentMethods = new LinkedList<PaymentMethod>();
		StringBuilder resultStringBuilder = new StringBuilder();
		while (resultSet.next()) {
			PaymentMethod paymentMethod = new PaymentMethod();

			// A blank value becomes null, and a null is appended to the signature as the text
			// "null".
			String name = StringUtils.trimToNull(resultSet.getString("payment_method_name"));
			String programId =
					StringUtils.trimToNull(resultSet.getString("payment_method_program_id"));

			paymentMethod.setName(name);
			paymentMethod.setPaymentMethodProgramId(programId);

			// Each row adds its id, last_update, name and program id to the signature text; the
			// query's fixed ordering keeps that text identical between runs over unchanged data.
			resultStringBuilder.append(resultSet.getString("id"));
			resultStringBuilder.append(resultSet.getString("last_update"));
			resultStringBuilder.append(name);
			resultStringBuilder.append(programId);

			// the rest of columns are program parameters
			if (!programParametersColumns.isEmpty()) {
				MssqlPaymentMethodProgramParameter programParameters =
						new MssqlPaymentMethodProgramParameter();
				// Only non-blank column values are stored, so an empty column changes neither the
				// map nor the signature.
				paymentMethod.setProgramParameters(
						(ProgramParameters) getProgramParameters(programParameters,
								programParametersColumns));

				for (String parameter : programParameters.values()) {
					resultStringBuilder.append(parameter);
				}
			}

			paymentMethods.add(paymentMethod);
		}

		// This stays null when there are no rows (input under two characters yields no hash) or
		// when hashing fails. updateParameters then reports a change and keeps the previous
		// md5Last, so the list is not cleared.
		String hashtext = null;
		try {
			hashtext = countHash(resultStringBuilder);
		} catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
			LOG.error("Unable to count md5 " + e.getMessage(), e);
		}

		result.setPaymentMethods(paymentMethods);
		LOG.debug(companyProgramId + "; Found payment methods size: {} ", paymentMethods.size());

		// updating parameters and comparing asignature
		if (updateParameters(result, hashtext, parameters)) {
			// there is no change
			LOG.debug("There were " + result.getPaymentMethods().size()
					+ " payment methods and md5 are the same. Payment methods are cleared.");
			// For example, if the incoming md5Last equals the new hash, the caller receives an
			// empty list with md5Last unchanged.
			result.setPaymentMethods(Collections.<PaymentMethod>emptyList());
		}

		// check result parameters - logging
		if (result.getParameters() != null) {
			LOG.debug(companyProgramId + "; PARAMETERS ON END; md5Last: ["
					+ StringUtils.trimToEmpty(result.getParameters().get(MD5_LAST)) + "]");
		}

		return result;
	}

	@Override
	protected String getEntryIdColumnName() {
		return "id";
	}
}
