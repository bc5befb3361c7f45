/*
 * Loads every row of the saldeo_registers table in the company's database as Register objects and
 * computes an MD5 signature over them. Run it via the inherited execute(), which closes the ps and
 * resultSet fields this callback fills. Columns other than id, register_name, register_program_id
 * and last_update are collected as program parameters. When the signature equals the md5Last from
 * the incoming parameters, the register list is cleared so callers can skip unchanged data.
 */
package com.cybevo.saldeo.sync.provider.mssql.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProgramParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.register.ProviderParametersWithRegisters;
import com.cybevo.saldeo.sync.provider.commons.domain.register.Register;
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
 * Fetch all registers from program.
 *
 */
@SuppressWarnings("serial")
public class RegisterListStatement
		extends MssqlModificationCommonStatementCallback<ProviderParametersWithRegisters> {

	/**
	 * A per-register map of extra column values, keyed by lower-cased column name; it is an inner
	 * class, so it holds a reference to the statement.
	 */
	public class MssqlRegisterProgramParameter extends HashMap<String, String>
			implements ProgramParameters {
	}

	/**
	 * Main select from program.
	 */
	private static final String QUERY =
			"SELECT * from [%s].dbo.saldeo_registers order by id, register_name, register_program_id asc";

	/**
	 * Required column in result set. Other will be program parameters.
	 */
	private static final List<String> COLUMN_NAMES_COMMON = Arrays.asList(
			new String[] {"id", "register_name", "register_program_id", "last_update"});

	/**
	 * Local logger.
	 */
	public static final Logger LOG = LoggerFactory.getLogger(RegisterListStatement.class);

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
	public RegisterListStatement(Connection con, String companyProgramId,
			ProviderParameters parameters) {
		// Null parameters are allowed; with them, the result is never treated as unchanged.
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
	protected ProviderParametersWithRegisters callback() throws SQLException, MssqlProviderException {

		ProviderParametersWithRegisters result = new ProviderParametersWithRegisters();

		// database name is a bracketed identifier, so a closing bracket is doubled
		String query = String.format(QUERY, StringUtils.replace(companyProgramId, "]", "]]"));
		LOG.debug("Executing query: {}", query);

		// check parameters - logging
		if (parameters != null && StringUtils.isNotBlank(parameters.get(MD5_LAST))) {
			LOG.debug(companyProgramId + "; PARAMETERS ON START; md5Last: ["
					+ StringUtils.trimToEmpty(parameters.get(MD5_LAST)) + "]");
		}

		// Assigned to the inherited fields so the base execute() closes the result set and the
		// statement in its finally block.
		ps = connection.prepareStatement(query);
		resultSet = ps.executeQuery();

		// This reads the result set metadata, so the query must already be executed. The result is
		// the remaining lower-cased column names in sorted order, empty when only the common
		// columns exist.
		List<String> programParametersColumns = getProgramParametersColumnNames(COLUMN_NAMES_COMMON);

		List<Register> registers = new LinkedList<Register>();
		StringBuilder resultStringBuilder = new StringBuilder();
		while (resultSet.next()) {
			Register register = new Register();

			// Blank text is turned into null, which the signature then records as the literal
			// "null".
			String name = StringUtils.trimToNull(resultSet.getString("register_name"));
			String programId = StringUtils.trimToNull(resultSet.getString("register_program_id"));

			register.setName(name);
			register.setRegisterProgramId(programId);

			// The signature text concatenates id, last_update, name and program id per row, in the
			// query's order.
			resultStringBuilder.append(resultSet.getString("id"));
			resultStringBuilder.append(resultSet.getString("last_update"));
			resultStringBuilder.append(name);
			resultStringBuilder.append(programId);

			// the rest of columns are program parameters
			if (!programParametersColumns.isEmpty()) {
				MssqlRegisterProgramParameter programParameters = new MssqlRegisterProgramParameter();
				// Blank or null column values are left out of the map and therefore out of the
				// signature.
				register.setProgramParameters(
						(ProgramParameters) getProgramParameters(programParameters,
								programParametersColumns));

				for (String parameter : programParameters.values()) {
					resultStringBuilder.append(parameter);
				}
			}

			registers.add(register);
		}

		// With an empty result the signature text is empty, so no hash is made; a failed hash also
		// leaves null. Either way the register list is kept and the old md5Last is carried over.
		String hashtext = null;
		try {
			hashtext = countHash(resultStringBuilder);
		} catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
			LOG.error("Unable to count md5 " + e.getMessage(), e);
		}

		result.setRegisters(registers);
		LOG.debug(companyProgramId + "; Found registers size: {} ", registers.size());

		// updating parameters and comparing asignature
		if (updateParameters(result, hashtext, parameters)) {
			// there is no change
			LOG.debug("There were " + result.getRegisters().size()
					+ " registers and md5 are the same. Registers are cleared.");
			// This branch runs only when a previous md5Last exists and equals the new hash.
			result.setRegisters(Collections.<Register>emptyList());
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
