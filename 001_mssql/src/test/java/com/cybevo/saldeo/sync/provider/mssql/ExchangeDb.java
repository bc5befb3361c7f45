package com.cybevo.saldeo.sync.provider.mssql;

import com.cybevo.saldeo.sync.provider.commons.AbstractProvider;
import com.cybevo.saldeo.sync.provider.commons.ProviderFactory;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.h2.tools.RunScript;

/**
 * An in-memory stand-in database with the exchange schema, and the provider made on it as the
 * host makes it.
 */
final class ExchangeDb {

	static final String PROVIDER = "com.cybevo.saldeo.sync.provider.mssql.MssqlProvider";

	/** A company's configuration row: id, profile, document_list_enable and the eight switches. */
	static final String CONFIGURATION = "INSERT INTO saldeo.dbo.companies_configuration"
			+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/** The last_update of most rows. */
	static final String T = "2024-05-01 10:00:00";

	/** Reads and writes the domain classes by their fields, as the host does. */
	static final ObjectMapper MAPPER = new ObjectMapper()
			.setVisibility(PropertyAccessor.ALL, Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
			.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
			.setTimeZone(TimeZone.getDefault());

	private static final AtomicInteger DATABASES = new AtomicInteger();

	final String url = "jdbc:sqlserver-standin:mem:mssql" + DATABASES.incrementAndGet();

	/** The exchange schema with the given companies, each with every operation on and documents requested. */
	ExchangeDb(String... companies) throws Exception {
		try (Connection connection = DriverManager.getConnection(url);
				Reader schema = new InputStreamReader(
						ExchangeDb.class.getResourceAsStream("/saldeo-exchange-schema.sql"), StandardCharsets.UTF_8)) {
			RunScript.execute(connection, schema);
		}
		for (String company : companies) {
			execute("INSERT INTO saldeo.dbo.companies (company_program_id, short_name) VALUES (?, ?)", company,
					"Firma " + company);
			execute(CONFIGURATION, company, "MSSQL", 1, 1, 1, 1, 1, 1, 1, 1, 1);
		}
	}

	/** Runs the statement once for each row of values, a row binding one value to each '?'. */
	void execute(String sql, Object... values) throws Exception {
		int width = (int) sql.chars().filter(c -> c == '?').count();
		try (Connection connection = DriverManager.getConnection(url);
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i % width + 1, values[i]);
				if (i % width == width - 1) {
					statement.addBatch();
				}
			}
			if (width == 0) {
				statement.execute();
			} else {
				statement.executeBatch();
			}
		}
	}

	/** Each row of the query as its column values joined by '|'. */
	List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection connection = DriverManager.getConnection(url);
				Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery(sql)) {
			while (resultSet.next()) {
				List<String> row = new ArrayList<>();
				for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
					row.add(resultSet.getString(i));
				}
				rows.add(String.join("|", row));
			}
		}
		return rows;
	}

	/** Settings for a SQL login to this database, changed by key/value pairs (null removes). */
	Map<String, String> settings(String... changes) {
		Map<String, String> settings = new HashMap<>();
		settings.put("db.driver", "com.cybevo.saldeo.sync.provider.stubs.sqlserver.StandInDriver");
		settings.put("db.connection.url", url);
		settings.put("db.user", "sa");
		for (int i = 0; i < changes.length; i += 2) {
			if (changes[i + 1] == null) {
				settings.remove(changes[i]);
			} else {
				settings.put(changes[i], changes[i + 1]);
			}
		}
		return settings;
	}

	AbstractProvider provider(String... changes) throws Exception {
		Class.forName(PROVIDER);
		return ProviderFactory.getInstance().createProvider(PROVIDER, settings(changes));
	}

	static JsonNode json(Object result) {
		return MAPPER.valueToTree(result);
	}

	/** Parameters of a first call, as the host passes them. */
	static ProviderParameters first() {
		return ProviderParameters.newInstance(new HashMap<>());
	}

	/** The parameters a result hands to the next call. */
	@SuppressWarnings("unchecked")
	static ProviderParameters next(JsonNode result) {
		return ProviderParameters.newInstance(MAPPER.convertValue(result.get("parameters"), HashMap.class));
	}
}
