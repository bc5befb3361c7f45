package com.cybevo.saldeo.sync.provider.mssql.util;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for SQL Client statements. Class contain common methods using in situation where a
 * modification is needed.
 *
 */
public abstract class MssqlModificationCommonStatementCallback<K>
		extends MssqlStatementCallback<K> {

	/**
	 * Constant for md5 identification in response.
	 */
	public static final String MD5_LAST = "md5Last";

	/**
	 * Provider parameters holding values for modification checking.
	 */
	protected ProviderParameters parameters;

	/**
	 * Parameter constructor.
	 *
	 * @param parameters - particular parameters
	 */
	public MssqlModificationCommonStatementCallback(ProviderParameters parameters) {
		// parameters may be null. The helpers then add no filter and treat the previous md5 as
		// absent.
		this.parameters = parameters;
	}

	/**
	 * Adding to statement parameters based on parameters information. Finding item after
	 * modification date and above last ID.
	 */
	protected String getFilterQueryPart() {
		if (parameters != null) {
			String filterQueryChunk = "";
			// With both values set, the date placeholder comes before the id placeholder, matching
			// the order setQueryParameters binds them. The chunk starts with a space and has no
			// WHERE.
			if (parameters.getLastId() != null && parameters.getLastUpdate() != null) {
				filterQueryChunk = String.format(" %s > ? or %s > ?",
						getEntryModificationDateColumnName(), getEntryIdColumnName());
			} else if (parameters.getLastId() != null) {
				filterQueryChunk = " " + getEntryIdColumnName() + " > ?";
			} else {
				// This branch is also taken when only lastUpdate is set.
				filterQueryChunk = " " + getEntryModificationDateColumnName() + " > ?";
			}
			return filterQueryChunk;
		} else {
			return "";
		}
	}

	/**
	 * Setting parameters to select query of embedded entries.
	 *
	 * @param preparedStatement - select query of embedded entries
	 * @throws SQLException in case of SQL Exception
	 */
	protected void setQueryParameters(PreparedStatement preparedStatement) throws SQLException {
		if (parameters != null) {
			int parameterPosition = 1;
			if (parameters.getLastUpdate() != null) {
				// lastUpdate holds epoch milliseconds as text, so "1000" gives one second after
				// the epoch. A non-numeric value throws NumberFormatException.
				Timestamp ts = new Timestamp(Long.parseLong(parameters.getLastUpdate()));
				preparedStatement.setTimestamp((parameterPosition++), ts);
			}
			if (parameters.getLastId() != null) {
				// lastId must parse as an int; a larger or non-numeric value throws
				// NumberFormatException.
				preparedStatement.setInt((parameterPosition++), Integer.parseInt(parameters.getLastId()));
			}
		}
	}

	/**
	 * The later of the page's newest modification and the incoming lastUpdate, as epoch
	 * milliseconds in a string, so lastUpdate never moves back.
	 */
	protected String laterLastUpdate(Date pageLastUpdate) {
		long previous = parameters != null && parameters.getLastUpdate() != null ? Long.parseLong(parameters.getLastUpdate()) : 0L;
		return Long.toString(Math.max(pageLastUpdate.getTime(), previous));
	}

	/**
	 * Is any parameter set?
	 */
	protected boolean isParameterSet() {
		return parameters != null && (parameters.getLastId() != null || parameters.getLastUpdate() != null);
	}

	/**
	 * Get column name with id of entry.
	 */
	abstract protected String getEntryIdColumnName();

	/**
	 * Get column name with last modification date. Default name is last_update.
	 */
	protected String getEntryModificationDateColumnName() {
		return "last_update";
	}

	protected List<String> getProgramParametersColumnNames(List<String> columnNamesCommon)
			throws SQLException {
		// Requires that the subclass has already set resultSet.
		ResultSetMetaData metaData = resultSet.getMetaData();
		List<String> programParametersColumns =
				new ArrayList<String>(metaData.getColumnCount());
		for (int i = 1; i < metaData.getColumnCount() + 1; i++) {
			// Names are lower-cased so that removeAll matches them. The common names passed in
			// must therefore be lower-case too.
			programParametersColumns.add(metaData.getColumnName(i).toLowerCase());
		}
		// all program specific columns are without common columns
		programParametersColumns.removeAll(columnNamesCommon);
		Collections.sort(programParametersColumns);
		return programParametersColumns;
	}

	/**
	 * Get program parameters from current resultSet
	 *
	 * @return - Map(key: column name; value: column value)
	 */
	protected Map<String, String> getProgramParameters(Map<String, String> programParameters,
			List<String> programParametersColumns) throws SQLException {
		for (String column : programParametersColumns) {
			String value = StringUtils.trimToNull(resultSet.getString(column));
			if (value != null) {
				// Null or blank values are skipped, so a key missing from the map means the column
				// was empty.
				programParameters.put(column.toLowerCase(), value);
			}
		}
		return programParameters;
	}

	/**
	 * Countin md5 from StringBuilder.
	 *
	 * @param resultStringBuilder - string for countin md5 hash
	 */
	protected String countHash(StringBuilder resultStringBuilder)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {
		String hashtext = null;
		String input = resultStringBuilder.toString();
		// Input of zero or one character gives null instead of a hash.
		if (input.length() > 1) {
			byte[] bytesOfMessage = input.getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] thedigest = md.digest(bytesOfMessage);
			BigInteger bigInt = new BigInteger(1, thedigest);
			// Leading zero digits are dropped: a digest starting with byte 0x0f yields text
			// starting with "f", shorter than 32 characters.
			hashtext = bigInt.toString(16);
		}
		return hashtext;
	}

	/**
	 * Actualize parameters- md5.
	 */
	protected boolean updateParameters(ProviderParameters result, String newMd5,
			ProviderParameters parameters) {
		// Returns true only when a new hash equals the previous md5Last, meaning the data has not
		// changed.
		boolean clean = true;
		if (newMd5 == null) {
			clean = false;
			// Without a new hash, the previous md5Last (or null) is carried over and the result
			// counts as changed.
			result.put(MD5_LAST,
					parameters != null && parameters.get(MD5_LAST) != null
							? parameters.get(MD5_LAST)
							: null);
		} else {
			if (parameters != null && parameters.get(MD5_LAST) != null) {
				String lastMd5 = parameters.get(MD5_LAST);
				// The new hash is stored whether or not it matches.
				result.getParameters().put(MD5_LAST, newMd5);
				if (!newMd5.equals(lastMd5)) {
					// we have new change
					clean = false;
				}
			} else {
				// we have new change
				result.getParameters().put(MD5_LAST, newMd5);
				clean = false;
			}
		}
		return clean;
	}
}
