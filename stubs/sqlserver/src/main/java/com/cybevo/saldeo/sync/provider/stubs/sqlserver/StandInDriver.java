/*
 * Stands in for Microsoft SQL Server in tests: a JDBC driver for URLs
 * jdbc:sqlserver-standin:<H2 database> (e.g. jdbc:sqlserver-standin:mem:test or a file path) that
 * opens that H2 database in SQL Server mode and hands every call on to it. Only the methods that
 * take SQL text have the text rewritten first (TsqlRewriter), and an INSERT asked for generated
 * keys gives back only the identity column, as SQL Server does; everything else passes through.
 */
package com.cybevo.saldeo.sync.provider.stubs.sqlserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Driver for jdbc:sqlserver-standin:&lt;H2 database&gt;[;H2 setting=value...]. Settings a URL
 * already gives are kept; the others are added: MODE=MSSQLServer, CASE_INSENSITIVE_IDENTIFIERS,
 * IGNORE_CATALOGS (so database.schema.table names resolve to schema.table: every database of the
 * instance shares the one H2 database) and, for mem: databases, DB_CLOSE_DELAY=-1 so a test's
 * database outlives its connections. The user and password given to connect are ignored (the
 * stand-in has no logins): H2 is always opened as "sa" with an empty password, so SQL logins and
 * Windows authentication (getConnection(url)) reach the same database. Each connection first
 * creates what SystemCatalog provides, if missing.
 * <p>
 * Names: unquoted names are stored upper-case (H2's default), and H2 matches table and column
 * names regardless of case, but schema names only exactly: create schemas unquoted (CREATE SCHEMA
 * CDN) and write them unquoted or upper-case in brackets, as the providers do ([CDN], cdn, dbo).
 */
public class StandInDriver implements Driver {

	public static final String PREFIX = "jdbc:sqlserver-standin:";

	private static final Set<String> SQL_TEXT_METHODS = Set.of("prepareStatement", "prepareCall",
			"execute", "executeQuery", "executeUpdate");

	private final Driver h2 = new org.h2.Driver();

	static {
		try {
			DriverManager.registerDriver(new StandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String database = url.substring(PREFIX.length());
		StringBuilder h2Url = new StringBuilder("jdbc:h2:").append(database);
		addSetting(h2Url, database, "MODE", "MSSQLServer");
		addSetting(h2Url, database, "CASE_INSENSITIVE_IDENTIFIERS", "TRUE");
		addSetting(h2Url, database, "IGNORE_CATALOGS", "TRUE");
		if (database.regionMatches(true, 0, "mem:", 0, 4)) {
			addSetting(h2Url, database, "DB_CLOSE_DELAY", "-1");
		}
		Properties login = new Properties();
		login.setProperty("user", "sa");
		login.setProperty("password", "");
		Connection connection = h2.connect(h2Url.toString(), login);
		try {
			SystemCatalog.install(connection);
		} catch (SQLException e) {
			connection.close();
			throw e;
		}
		return (Connection) wrap(connection, Connection.class, null);
	}

	private static void addSetting(StringBuilder url, String database, String key, String value) {
		if (!database.toUpperCase(Locale.ROOT).contains(";" + key + "=")) {
			url.append(';').append(key).append('=').append(value);
		}
	}

	/**
	 * Wraps a Connection or Statement of H2 so that SQL text passed to it is rewritten and the
	 * statements it creates are wrapped too. connection is the wrapped connection that statements
	 * report from getConnection().
	 */
	private static Object wrap(Object target, Class<?> type, Connection connection) {
		return Proxy.newProxyInstance(StandInDriver.class.getClassLoader(), new Class<?>[] {type},
				new SqlTextHandler(target, connection));
	}

	private static final class SqlTextHandler implements InvocationHandler {

		private final Object target;
		private final Connection connection;

		SqlTextHandler(Object target, Connection connection) {
			this.target = target;
			this.connection = connection;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			if (name.equals("equals") && args.length == 1) {
				return proxy == args[0];
			}
			if (name.equals("getConnection") && connection != null) {
				return connection;
			}
			if (args != null && args.length > 0 && args[0] instanceof String
					&& SQL_TEXT_METHODS.contains(name)) {
				args = args.clone();
				args[0] = TsqlRewriter.rewrite((String) args[0]);
				if (args.length == 2 && Integer.valueOf(Statement.RETURN_GENERATED_KEYS).equals(args[1])) {
					// SQL Server gives back only the identity value; H2 would add every column
					// filled by a default, so name the identity column.
					Connection h2 = target instanceof Connection ? (Connection) target
							: ((Statement) target).getConnection();
					String[] columns = identityColumns(h2, (String) args[0]);
					if (columns != null) {
						method = method.getDeclaringClass().getMethod(name, String.class, String[].class);
						args = new Object[] {args[0], columns};
					}
				}
			}
			Object result;
			try {
				result = method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			Class<?> type = method.getReturnType();
			if (result != null && (type == Statement.class || type == PreparedStatement.class
					|| type == CallableStatement.class)) {
				return wrap(result, type, connection != null ? connection : (Connection) proxy);
			}
			return result;
		}
	}

	/**
	 * The identity columns of the table an INSERT writes to (none if it has none), or null for
	 * other statements.
	 */
	private static String[] identityColumns(Connection h2, String sql) throws SQLException {
		List<String> tokens = new ArrayList<>();
		for (String token : TsqlRewriter.tokenize(sql)) {
			if (TsqlRewriter.isSignificant(token)) {
				tokens.add(token);
			}
		}
		if (tokens.isEmpty() || !tokens.get(0).equalsIgnoreCase("INSERT")) {
			return null;
		}
		int i = tokens.size() > 1 && tokens.get(1).equalsIgnoreCase("INTO") ? 2 : 1;
		List<String> parts = new ArrayList<>();
		for (; i < tokens.size(); i += 2) {
			parts.add(TsqlRewriter.name(tokens.get(i)));
			if (i + 1 >= tokens.size() || !tokens.get(i + 1).equals(".")) {
				break;
			}
		}
		if (parts.isEmpty()) {
			return null;
		}
		String schema = parts.size() > 1 ? parts.get(parts.size() - 2) : h2.getSchema();
		List<String> columns = new ArrayList<>();
		try (PreparedStatement statement = h2.prepareStatement("SELECT COLUMN_NAME"
				+ " FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_SCHEMA) = UPPER(?)"
				+ " AND UPPER(TABLE_NAME) = UPPER(?) AND IS_IDENTITY = 'YES' ORDER BY ORDINAL_POSITION")) {
			statement.setString(1, schema);
			statement.setString(2, parts.get(parts.size() - 1));
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					columns.add(resultSet.getString(1));
				}
			}
		}
		return columns.toArray(new String[0]);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
