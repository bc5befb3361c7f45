/*
 * Finds the databases on the server that can be read as XL company databases by narrowing a name
 * list in three stages on one shared connection, then hands the result to a subclass. The first
 * stage lists online, non-system databases the login can access. The second keeps those holding a
 * CDN.SystemCDN user table and not on the excluded list. The third keeps those whose SystemCDN has
 * a SYS_ID 2001 row with a non-null SYS_Wartosc. The second and third stages each send one UNION
 * ALL query over the names from the stage before, so the stages must run in this order.
 */
package com.cybevo.saldeo.sync.provider.xl.statement;

import com.cybevo.saldeo.sync.provider.xl.callback.XlStatementCallback;
import com.cybevo.saldeo.sync.provider.xl.callback.XlStatementCallbackList;
import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.StatementContext;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Statement returns names of active databases.
 * Databases must not be system ones, must contain CDN.SystemCDN table
 * and have a version entry in it.
 * 
 *
 * @param <T>
 */
public abstract class AbstractActiveDatabasesListStatement<T> extends XlStatementCallback<T> {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractActiveDatabasesListStatement.class);

	/**
	 * Shared by all three stages; each nested statement receives it and prepares its own query on
	 * it.
	 */
	protected final Connection connection;
	protected final XlConnectionParameter connectionParameter;

	public AbstractActiveDatabasesListStatement(Connection connection, XlConnectionParameter connectionParameter) {

		this.connection = connection;
		this.connectionParameter = connectionParameter;
	}

	@Override
	protected T callback(StatementContext ctx) throws SQLException, XlProviderException {

		// Each stage consumes the previous stage's list, so a database dropped early is never
		// queried later; reordering would run the version query against databases that may lack
		// CDN.SystemCDN.
		List<String> databases = new AllNonSystemDatabases(connection).execute();
		databases = new AllXlDatabasesStatement(connection, connectionParameter, databases).execute();
		databases = new AllXlDatabasesWithProperTableVersion(connection, connectionParameter, databases).execute();

		LOG.debug("Selected UNION ALL'ed databases: {}", databases);

		// Subclasses turn the final, fully filtered list into their result type.
		return afterDatabasesFetched(databases);
	}

	protected abstract T afterDatabasesFetched(List<String> databases) throws SQLException, XlProviderException;

	private static String escapeIdentifier(String name) {
		// Doubles a closing bracket so the name stays inside a [..] identifier, e.g. a]b becomes
		// [a]]b].
		return name == null ? null : name.replace("]", "]]");
	}

	private static String escapeLiteral(String value) {
		// Doubles a single quote so the value stays inside a '..' literal, e.g. o'k becomes
		// 'o''k'.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Return all nonsystem databases (database id > 4 and state = 0)
	 * 
	 *
	 */
	private static class AllNonSystemDatabases extends XlStatementCallbackList<String> {

		/**
		 * database_id > 4 skips SQL Server's four built-in databases, state 0 is ONLINE, and
		 * HAS_DBACCESS drops databases the login cannot open.
		 */
		private static final String ALL_DBS_QUERY = "SELECT name FROM master.sys.databases where database_id > 4 and state = 0 and HAS_DBACCESS(name)=1;";

		private final Connection connection;

		public AllNonSystemDatabases(Connection connection) {

			this.connection = connection;
		}

		@Override
		protected List<String> callback(StatementContext ctx) throws SQLException, XlProviderException {

			ctx.setPreparedStatement(connection.prepareStatement(ALL_DBS_QUERY));
			ctx.setResultSet(ctx.getPreparedStatement().executeQuery());

			List<String> databases = new LinkedList<String>();
			while (ctx.getResultSet().next()) {
				databases.add(ctx.getResultSet().getString(1));
			}

			return databases;
		}
	}

	/**
	 * Get all databases that contain CDN.SystemCDN table, skipping excluded ones
	 * 
	 *
	 */
	private static class AllXlDatabasesStatement extends AbstractUnionAllStatement<List<String>> {

		/**
		 * The literal column echoes the name back, and a database returns a row only when its
		 * sys.objects holds CDN.SystemCDN as a user table ('U').
		 */
		private static final String ALL_XLDBS_QUERY = "select '%s' as db_name from [%s].sys.objects where object_id = OBJECT_ID('[%s].CDN.SystemCDN', 'U')";

		public AllXlDatabasesStatement(Connection connection, XlConnectionParameter connectionParameter,
				List<String> databasesName) {
			super(connection, connectionParameter, databasesName);
		}

		@Override
		protected List<String> readResults(ResultSet rs) throws SQLException {
			List<String> databases = new LinkedList<String>();

			while (rs.next()) {
				String dbName = rs.getString(1);
				// Exclusion is an exact match against the returned name, which equals the original
				// name because SQL Server undoes the literal escaping.
				if (connectionParameter.hasExcludedDatabases()) {
					if (!connectionParameter.getExcludedDatabases().contains(dbName)) {
						databases.add(dbName);
					}
				} else {
					databases.add(dbName);
				}
			}

			return databases;
		}

		@Override
		protected String build(String dbName) {
			// The third argument sits inside brackets inside a string literal, so it is
			// bracket-escaped first and quote-escaped second; for a]b'c this gives
			// '[a]]b''c].CDN.SystemCDN'.
			return String.format(ALL_XLDBS_QUERY, escapeLiteral(dbName), escapeIdentifier(dbName),
					escapeLiteral(escapeIdentifier(dbName)));
		}
	}

	/**
	 * Return databases that have proper version number written to CDN.SYSTEMCDN
	 * table
	 * 
	 *
	 */
	private static class AllXlDatabasesWithProperTableVersion extends AbstractUnionAllStatement<List<String>> {

		/**
		 * A database yields one row per SystemCDN entry with SYS_ID 2001 and a non-null
		 * SYS_Wartosc, so several such entries would repeat its name.
		 */
		private static final String ALL_XLDBS_QUERY = "select '%s' as db_name from [%s].CDN.SystemCDN where SYS_ID = 2001 and SYS_Wartosc is not null";

		public AllXlDatabasesWithProperTableVersion(Connection connection,
				XlConnectionParameter connectionParameter, List<String> databasesName) {
			super(connection, connectionParameter, databasesName);
		}

		@Override
		protected List<String> readResults(ResultSet rs) throws SQLException {
			List<String> databases = new LinkedList<String>();

			while (rs.next()) {
				databases.add(rs.getString(1));
			}

			return databases;
		}

		@Override
		protected String build(String dbName) {
			// The name appears once as a quoted literal and once as a bracketed database prefix,
			// each with its own escaping.
			return String.format(ALL_XLDBS_QUERY, escapeLiteral(dbName), escapeIdentifier(dbName),
					escapeIdentifier(dbName));
		}
	}
}
