/*
 * Runs an in-memory exchange database through a built provider to check the provider's rules:
 * per-company operation switches, unchanged-data detection, id and timestamp paging, error
 * reporting and settings checked at construction. Each test seeds tables with execute, builds a
 * provider from the same database with db.provider, and reads each operation's JSON through json.
 * Follow-up calls pass next(page), built from the page just returned, so paging and change
 * detection are seen across calls. Helpers at the end pull program ids, value codes and cursor
 * fields out of a returned page.
 */
package com.cybevo.saldeo.sync.provider.mssql;

import static com.cybevo.saldeo.sync.provider.mssql.ExchangeDb.CONFIGURATION;
import static com.cybevo.saldeo.sync.provider.mssql.ExchangeDb.MAPPER;
import static com.cybevo.saldeo.sync.provider.mssql.ExchangeDb.T;
import static com.cybevo.saldeo.sync.provider.mssql.ExchangeDb.first;
import static com.cybevo.saldeo.sync.provider.mssql.ExchangeDb.json;
import static com.cybevo.saldeo.sync.provider.mssql.ExchangeDb.next;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybevo.saldeo.sync.provider.commons.AbstractProvider;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderOperation;
import com.cybevo.saldeo.sync.provider.commons.domain.document.Item;
import com.cybevo.saldeo.sync.provider.commons.exceptions.ProviderInitializationException;
import com.cybevo.saldeo.sync.provider.commons.exceptions.ProviderOperationException;
import com.cybevo.saldeo.sync.provider.mssql.statement.ItemStatement;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules the operations rest on: per-company switches, change detection, paging and errors.
 */
class MssqlProviderRulesTest {

	/**
	 * Seeds one row in each of company 12's saldeo tables, all stamped T, and returns the same
	 * instance so a test can chain it with construction.
	 */
	private static ExchangeDb oneRowEach(ExchangeDb db) throws Exception {
		// These three tables share the (id, last_update) column pair, so one statement text serves
		// all of them.
		for (String table : List.of("articles", "contractors", "document_sync")) {
			db.execute("INSERT INTO [12].dbo.saldeo_" + table + " (id, last_update) VALUES (?, ?)", 1, T);
		}
		// No column list, so the values must follow the table's column order; the third column is
		// left null.
		db.execute("INSERT INTO [12].dbo.saldeo_categories VALUES (?, ?, ?, ?, ?)", 1, "Towary", null, "C1", T);
		db.execute("INSERT INTO [12].dbo.saldeo_payment_methods VALUES (?, ?, ?, ?)", 1, "Przelew", "P1", T);
		db.execute("INSERT INTO [12].dbo.saldeo_registers VALUES (?, ?, ?, ?)", 1, "Zakupy", "R1", T);
		db.execute("INSERT INTO [12].dbo.saldeo_dimensions (dimension_code, value_id, dimension_type, last_update)"
				+ " VALUES (?, ?, ?, ?)", "PROJ", 1, "ENUM", T);
		return db;
	}

	@Test
	void anOperationTurnedOffGivesNothingAndOneWithoutConfigurationRuns() throws Exception {
		ExchangeDb db = oneRowEach(new ExchangeDb());
		// The zeros in company 12's configuration row switch its operations off, so every list
		// below is empty even though oneRowEach gave each table a row.
		db.execute(CONFIGURATION, "12", "MSSQL", 1, 0, 0, 0, 0, 0, 0, 0, 0);
		AbstractProvider provider = db.provider();

		assertEquals("[]", json(provider.getContractors("12", first())).get("contractors").toString());
		assertEquals("[]", json(provider.getArticles("12", first())).get("articles").toString());
		assertEquals("[]", json(provider.getCategories("12", first())).get("categories").toString());
		assertEquals("[]", json(provider.getPaymentMethods("12", first())).get("paymentMethods").toString());
		assertEquals("[]", json(provider.getRegisters("12", first())).get("registers").toString());
		assertEquals("[]", json(provider.getDimensions("12", first())).get("dimensions").toString());
		assertEquals("[]", json(provider.getDocumentSyncsPeriodically("12", first())).get("documentSyncs").toString());
		assertFalse(provider.isSynchronizedDocumentsFromSaldeoEnable("12"));
		// Company 13 has no configuration row: its status is unknown and the operation runs. (On the
		// stand-in all company databases share the one set of tables.)
		assertEquals(1, json(provider.getRegisters("13", first())).get("registers").size());
	}

	@Test
	void unchangedCategoriesComeBackEmpty() throws Exception {
		// Unlike the test above, no configuration row is inserted here.
		ExchangeDb db = oneRowEach(new ExchangeDb("12"));
		AbstractProvider provider = db.provider();

		JsonNode result = json(provider.getCategories("12", first()));
		// Nothing changed between the calls, so the list comes back empty and md5Last is carried
		// over unchanged.
		JsonNode again = json(provider.getCategories("12", next(result)));
		assertEquals("[]", again.get("categories").toString());
		assertEquals(result.at("/parameters/md5Last"), again.at("/parameters/md5Last"));

		// Both the description and last_update change, so the next call returns the changed
		// category.
		db.execute("UPDATE [12].dbo.saldeo_categories SET category_description = ?, last_update = ?", "Handlowe",
				"2024-05-02 10:00:00");
		assertEquals("Handlowe", json(provider.getCategories("12", next(again))).at("/categories/0/description").asText());
	}

	@Test
	void pagingFollowsLastIdAndLastUpdate() throws Exception {
		ExchangeDb db = new ExchangeDb("12");
		// Nine values for three placeholders insert the three rows: K1 at T, K2 at 13:00 and K3 at
		// 12:00.
		db.execute("INSERT INTO [12].dbo.saldeo_contractors (id, contractor_program_id, last_update) VALUES (?, ?, ?)",
				1, "K1", T, 2, "K2", "2024-05-01 13:00:00", 3, "K3", "2024-05-01 12:00:00");
		// With a page size of 2, three rows need two pages.
		AbstractProvider provider = db.provider("SYNCHRONIZED_CONTRACTORS.FETCH_SIZE", "2");

		JsonNode page = json(provider.getContractors("12", first()));
		assertEquals(List.of("K1", "K2"), programIds(page));
		assertTrue(page.get("hasMoreResults").asBoolean());
		// The cursor keeps the highest id and the newest last_update seen on the page (2 and
		// 13:00).
		assertCursor("2", "2024-05-01 13:00:00", page);

		// K3 is older than K2 of page 1: lastUpdate does not go back.
		page = json(provider.getContractors("12", next(page)));
		assertEquals(List.of("K3"), programIds(page));
		assertFalse(page.get("hasMoreResults").asBoolean());
		// The id advances to 3, but 12:00 is older than 13:00, so lastUpdate stays.
		assertCursor("3", "2024-05-01 13:00:00", page);

		// Nothing changed: nothing comes, and the cursor stays.
		page = json(provider.getContractors("12", next(page)));
		assertEquals(List.of(), programIds(page));
		assertCursor("3", "2024-05-01 13:00:00", page);

		// last_update > lastUpdate brings a changed old row; lastId does not go back.
		db.execute("UPDATE [12].dbo.saldeo_contractors SET last_update = ? WHERE id = ?", "2024-05-02 08:00:00", 1);
		page = json(provider.getContractors("12", next(page)));
		assertEquals(List.of("K1"), programIds(page));
		// K1 has id 1, below lastId 3, yet comes back because its new last_update of 08:00 on the
		// 2nd is later than the cursor.
		assertCursor("3", "2024-05-02 08:00:00", page);
	}

	@Test
	void dimensionsPageByCodeAndValueUntilNothingChanged() throws Exception {
		ExchangeDb db = new ExchangeDb("12");
		// Two dimension codes: PROJ with values 1 and 2, DEPT with value 1.
		db.execute("INSERT INTO [12].dbo.saldeo_dimensions (dimension_code, value_id, dimension_type, value_code,"
				+ " last_update) VALUES (?, ?, ?, ?, ?)", "PROJ", 1, "ENUM", "P1", T, "PROJ", 2, "ENUM", "P2", T,
				"DEPT", 1, "ENUM", "D1", "2024-05-01 09:00:00");
		AbstractProvider provider = db.provider("SYNCHRONIZED_DIMENSIONS.FETCH_SIZE", "2");

		JsonNode page = json(provider.getDimensions("12", first()));
		// The first page holds two values, D1 and P1, from two different dimensions, so the page
		// size of 2 is filled by values; DEPT comes before PROJ and value 1 before value 2.
		assertEquals(List.of("D1", "P1"), valueCodes(page));
		assertTrue(page.get("hasMoreResults").asBoolean());

		page = json(provider.getDimensions("12", next(page)));
		assertEquals(List.of("P2"), valueCodes(page));
		assertFalse(page.get("hasMoreResults").asBoolean());

		// Once every value has been read, a further call returns no dimensions.
		assertEquals("[]", json(provider.getDimensions("12", next(page))).get("dimensions").toString());
	}

	@Test
	void errorsOfUnknownCompaniesAndAMissingSchema() throws Exception {
		ExchangeDb db = new ExchangeDb();
		// Company 13 has a configuration row whose profile is blank.
		db.execute("INSERT INTO saldeo.dbo.companies_configuration (company_program_id, profile) VALUES (?, ?)", "13", " ");
		AbstractProvider provider = db.provider();

		ProviderOperationException e = assertThrows(ProviderOperationException.class, () -> provider.getCompany("99"));
		assertTrue(e.getMessage().contains("The company with id 99 not exist"), e.getMessage());
		assertThrows(ProviderOperationException.class, () -> provider.getProviderName("99"));
		// A configuration row with a blank profile still gives no provider name.
		assertThrows(ProviderOperationException.class, () -> provider.getProviderName("13"));

		// Without the central tables every call fails, except the supported operations: then all.
		ExchangeDb empty = new ExchangeDb();
		// Drops both central tables, so company lookups have nothing to read.
		empty.execute("DROP TABLE saldeo.dbo.companies");
		empty.execute("DROP TABLE saldeo.dbo.companies_configuration");
		assertThrows(ProviderOperationException.class, () -> empty.provider().getCompanies());
		// Without the tables, the supported operations are reported as every ProviderOperation
		// except CATEGORY_PATTERN.
		assertEquals(EnumSet.complementOf(EnumSet.of(ProviderOperation.CATEGORY_PATTERN)),
				empty.provider().getProviderSupportOperation().getOperations());
	}

	@Test
	void itemStatementAlsoInsertsEveryItemAsABatch() throws Exception {
		ExchangeDb db = new ExchangeDb();
		// Each item carries only a category; the rest stays at its JSON defaults.
		List<Item> items = MAPPER.readValue("[{\"category\": \"Towary\"}, {\"category\": \"Uslugi\"}]",
				new TypeReference<List<Item>>() {});
		// The connection is closed right after execute.
		try (Connection connection = DriverManager.getConnection(db.url)) {
			new ItemStatement(connection, 7L, items).execute();
		}
		// Each item becomes its own row tied to document 7, read back in id order as
		// "document_id|category".
		assertEquals(List.of("7|Towary", "7|Uslugi"), db.rows("SELECT document_id, category FROM saldeo.dbo.items ORDER BY id"));
	}

	@Test
	void aMissingRequiredSettingStopsConstruction() throws Exception {
		ExchangeDb db = new ExchangeDb();

		// A null value removes the setting, so construction fails without a user.
		assertThrows(ProviderInitializationException.class, () -> db.provider("db.user", null));
		// With Windows authentication no user is needed, but the connection URL still is.
		assertThrows(ProviderInitializationException.class,
				() -> db.provider("use.windows.auth", "true", "db.connection.url", null));
		// A driver class that cannot be loaded also stops construction.
		assertThrows(ProviderInitializationException.class, () -> db.provider("db.driver", "com.example.NoDriver"));
	}

	private static List<String> programIds(JsonNode page) {
		// Sorted, so the assertions do not depend on the order of the rows in the page.
		return page.get("contractors").findValuesAsText("programId").stream().sorted().toList();
	}

	private static List<String> valueCodes(JsonNode page) {
		// Flattens the value codes of all dimensions in the page into one sorted list.
		return page.get("dimensions").findValues("values").stream()
				.flatMap(values -> values.findValuesAsText("code").stream()).sorted().toList();
	}

	private static void assertCursor(String lastId, String lastUpdate, JsonNode page) {
		assertEquals(lastId, page.at("/parameters/lastId").asText());
		// lastUpdate is sent as epoch milliseconds; Timestamp.valueOf reads the text in the JVM's
		// local time zone.
		assertEquals(Long.toString(Timestamp.valueOf(lastUpdate).getTime()), page.at("/parameters/lastUpdate").asText());
	}
}
