/*
 * Runs each operation of the SQL Server provider against its own in-memory exchange database from
 * ExchangeDb, which also builds the provider from settings. Each test inserts rows, calls one
 * operation and compares the result as JSON from the field-level mapper. Paging tests start from
 * first() and pass each result's parameters to the next call through next(). Every ExchangeDb
 * takes a fresh URL from a shared counter, so tests share no rows and can run in any order.
 */
package com.cybevo.saldeo.sync.provider.mssql;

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
import com.cybevo.saldeo.sync.provider.commons.domain.document.DocumentFromSaldeo;
import com.cybevo.saldeo.sync.provider.commons.exceptions.ProviderOperationException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test per operation of MssqlProvider, each on its own stand-in database.
 */
class MssqlProviderJobsTest {

	/**
	 * Turning Windows authentication on and removing db.user shows that the provider builds with
	 * no SQL login. Setting article.sync.for.invoices to no turns forInvoices off, while
	 * forDocuments stays on.
	 */
	@Test
	void constructionTakesWindowsAuthenticationAndArticleStrategies() throws Exception {
		ExchangeDb db = new ExchangeDb("12");
		db.execute("INSERT INTO [12].dbo.saldeo_articles (id, article_code, last_update) VALUES (?, ?, ?)", 1, "A1", T);
		AbstractProvider provider = db.provider("use.windows.auth", "True", "db.user", null,
				"article.sync.for.invoices", "no");

		JsonNode article = json(provider.getArticles("12", first())).at("/articles/0");
		assertEquals("A1", article.get("code").asText());
		assertFalse(article.get("forInvoices").asBoolean());
		assertTrue(article.get("forDocuments").asBoolean());
	}

	/**
	 * The database has no company at all, yet the version still reads as 1.0.0.
	 */
	@Test
	void readSourceVersion() throws Exception {
		assertEquals("1.0.0", json(new ExchangeDb().provider().readSourceVersion()).get("version").asText());
	}

	/**
	 * Companies go into a sorted set of id:shortName pairs, so the check holds in whatever order
	 * the provider returns them. Each short name is the Firma prefix that ExchangeDb adds to the
	 * id.
	 */
	@Test
	void getCompanies() throws Exception {
		ExchangeDb db = new ExchangeDb("12", "13");

		Set<String> companies = new TreeSet<>();
		for (JsonNode company : json(db.provider().getCompanies())) {
			companies.add(company.get("companyProgramId").asText() + ":" + company.get("shortName").asText());
		}
		assertEquals(Set.of("12:Firma 12", "13:Firma 13"), companies);
	}

	@Test
	void getCompany() throws Exception {
		ExchangeDb db = new ExchangeDb();
		// The row fills all nine company columns in order. The short name is padded with spaces
		// and the last value, the email, is only spaces, which shows that text is trimmed and that
		// a blank value comes back null.
		db.execute("INSERT INTO saldeo.dbo.companies VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", "12", " Firma 12 ",
				"Firma Dwanascie", "5250000012", "Prosta 12", "Warszawa", "221000012", "00-012", "  ");

		JsonNode company = json(db.provider().getCompany("12"));
		assertEquals("12", company.at("/sourceCompanyProgramId/companyProgramId").asText());
		assertEquals("Firma 12", company.get("shortName").asText());
		assertEquals("Firma Dwanascie|5250000012|Prosta 12|Warszawa|221000012|00-012", String.join("|",
				company.get("fullname").asText(), company.get("vatNumber").asText(), company.get("street").asText(),
				company.get("city").asText(), company.get("telephone").asText(), company.get("postcode").asText()));
		assertTrue(company.get("email").isNull());
	}

	@Test
	void getProviderName() throws Exception {
		// ExchangeDb writes MSSQL as the profile in each company's configuration row, and that is
		// the name returned for company 12.
		assertEquals("MSSQL", new ExchangeDb("12").provider().getProviderName("12"));
	}

	@Test
	void getProviderSupportOperationListsWhatAnyCompanyTurnsOn() throws Exception {
		ExchangeDb db = new ExchangeDb();
		// Eight values over four placeholders make two rows. Company 12 has contractors 1,
		// articles 0 and registers null; company 13 has contractors 0, articles null and registers
		// 1. Articles is 0 or null everywhere, so it is left out, while each of the other two is
		// listed because one company sets it.
		db.execute("INSERT INTO saldeo.dbo.companies_configuration (company_program_id, synchronized_contractors,"
				+ " synchronized_articles, synchronized_registers) VALUES (?, ?, ?, ?)", "12", 1, 0, null, "13", 0, null, 1);

		assertEquals("[\"SYNCHRONIZED_CONTRACTORS\",\"SYNCHRONIZED_REGISTERS\"]",
				json(db.provider().getProviderSupportOperation()).get("operations").toString());
	}

	@Test
	void saveDocumentsFromSaldeoFillsEveryTable(@TempDir Path dir) throws Exception {
		ExchangeDb db = new ExchangeDb("12");
		// The file is referenced by its file URL. The JSON below is a format string: %1$s takes
		// that URL, %2$s a 101-character item code, and %% yields the literal % of the 23% label.
		Path file = Files.write(dir.resolve("FV-1.pdf"), "%PDF-1.4 FV 1".getBytes(StandardCharsets.UTF_8));
		// Document 500 fails after its insert (its item code is too long) and leaves no row.
		List<DocumentFromSaldeo> documents = MAPPER.readValue("""
				[{"documentId": 500, "month": 5, "year": 2024, "cashBasis": false, "fileDownloadUrl": "%1$s",
				  "vatRegistries": [{"rateValue": 23}], "documentItems": [{"code": "%2$s"}]},
				 {"documentId": 501, "number": "FV 1/2024", "issueDate": "2024-05-02", "month": 5, "year": 2024,
				  "cashBasis": false, "contractorId": 7, "sum": 123.00, "filename": "FV-1.pdf", "fileDownloadUrl": "%1$s",
				  "vatRegistries": [{"rateValue": 23, "rateLabel": "23%%", "netto": 100, "vat": 23}],
				  "items": [{"netto": 100, "category": "Towary",
				    "dimensions": [{"dimensionCode": "PROJ", "dimensionType": "ENUM", "dimensionValueCode": "P1",
				      "dimensionValueValue": "Projekt 1"}]}],
				  "documentItems": [{"code": "A1", "amount": 2, "gross": 123}],
				  "documentPayments": [{"paymentDate": "2024-05-10", "paymentAmount": 123}],
				  "documentDimensions": [{"dimensionCode": "NOTE", "dimensionType": "TEXT", "dimensionValueCode": "N",
				    "dimensionValueValue": "pilne"}]}]
				""".formatted(file.toUri().toURL(), "A".repeat(101)), new TypeReference<List<DocumentFromSaldeo>>() {});

		// documentAdded is 1 because the failure of document 500 is absorbed and 501 is still
		// saved.
		assertEquals(1, json(db.provider().saveDocumentsFromSaldeo("12", documents)).get("documentAdded").asLong());
		// Besides the given values, document type is null and is_corrective is 0, since the JSON
		// gives neither. The file's bytes come back as text in source_content.
		assertEquals(List.of("12|501|FV 1/2024|2024-05-02|5|7|null|0|%PDF-1.4 FV 1"),
				db.rows("SELECT company_program_id, document_id, number, issue_date, folder_month, contractor_id,"
						+ " document_type_id, is_corrective, source_content FROM saldeo.dbo.documents"));
		// Every child row hangs on the generated key of its document or item.
		assertEquals(List.of("23%|Towary|P1|A1|2024-05-10|pilne"), db.rows("SELECT v.vat_label, i.category,"
				+ " di.dimension_value, it.code, p.payment_date, dd.dimension_value FROM saldeo.dbo.documents d"
				+ " JOIN saldeo.dbo.document_vat_registries v ON v.document_id = d.id"
				+ " JOIN saldeo.dbo.items i ON i.document_id = d.id"
				+ " JOIN saldeo.dbo.document_dimensions_items di ON di.item_id = i.id"
				+ " JOIN saldeo.dbo.document_items it ON it.document_id = d.id"
				+ " JOIN saldeo.dbo.document_payments p ON p.document_id = d.id"
				+ " JOIN saldeo.dbo.document_dimensions dd ON dd.document_id = d.id"));
	}

	@Test
	void disableSynchronizedDocumentsFromSaldeoTellsWhetherARowChanged() throws Exception {
		ExchangeDb db = new ExchangeDb("12");
		AbstractProvider provider = db.provider();

		// Company 12 has a configuration row, so the update changes it, the call returns true, and
		// document_list_enable goes from 1 to 0.
		assertTrue(provider.disableSynchronizedDocumentsFromSaldeo("12"));
		assertEquals(List.of("0"), db.rows("SELECT document_list_enable FROM saldeo.dbo.companies_configuration"));
		// Company 13 has no configuration row, so nothing changes and the call returns false
		// instead of throwing.
		assertFalse(provider.disableSynchronizedDocumentsFromSaldeo("13"));
	}

	@Test
	void isSynchronizedDocumentsFromSaldeoEnableReadsTheRequest() throws Exception {
		ExchangeDb db = new ExchangeDb("12");
		// Company 13 has the sync switch on but document_list_enable at 0, while company 12 has
		// both at 1 from ExchangeDb. The answer follows document_list_enable, and company 14,
		// which has no row, reads as false.
		db.execute("INSERT INTO saldeo.dbo.companies_configuration (company_program_id, document_list_enable,"
				+ " synchronized_documents_from_saldeo) VALUES (?, ?, ?)", "13", 0, 1);
		AbstractProvider provider = db.provider();

		assertTrue(provider.isSynchronizedDocumentsFromSaldeoEnable("12"));
		assertFalse(provider.isSynchronizedDocumentsFromSaldeoEnable("13"));
		assertFalse(provider.isSynchronizedDocumentsFromSaldeoEnable("14"));
	}

	@Test
	void getContractorsWithBankAccounts() throws Exception {
		ExchangeDb db = new ExchangeDb("12");
		// Contractor 1 fills all fourteen columns, with customer 1 and supplier 0. Contractor 2
		// below has only a short name, the supplier flag and its program id.
		db.execute("INSERT INTO [12].dbo.saldeo_contractors VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 1,
				"Alfa Sp. z o.o.", "biuro@alfa.example", "ALFA", "5250000001", "221000001", "Polna 1", "Krakow", "30-001",
				"PL", 1, 0, "K1", T);
		db.execute("INSERT INTO [12].dbo.saldeo_contractors (id, contractor_short_name, contractor_supplier,"
				+ " contractor_program_id, last_update) VALUES (?, ?, ?, ?, ?)", 2, "BETA", 1, "K2", T);
		// Three columns per account give two rows. Contractor 1's account is named Glowny;
		// contractor 2's has a blank name and comes back under the default name asserted below.
		db.execute("INSERT INTO [12].dbo.saldeo_contractor_bank_accounts VALUES (?, ?, ?)", 1,
				"61109010140000071219812874", "Glowny", 2, "27114020040000300201355387", " ");

		JsonNode result = json(db.provider().getContractors("12", first()));
		TreeMap<String, JsonNode> contractors = new TreeMap<>();
		result.get("contractors").forEach(contractor -> contractors.put(contractor.get("programId").asText(), contractor));
		JsonNode alfa = contractors.get("K1");
		// username carries the short name and fullUsername the full name. The single email comes
		// back as a one-element list.
		assertEquals("ALFA|Alfa Sp. z o.o.|5250000001|PL|221000001|Polna 1|30-001|Krakow|[\"biuro@alfa.example\"]",
				String.join("|", alfa.get("username").asText(), alfa.get("fullUsername").asText(), alfa.get("nip").asText(),
						alfa.get("nipKraj").asText(), alfa.get("telNr").asText(), alfa.get("street").asText(),
						alfa.get("postalCode").asText(), alfa.get("town").asText(), alfa.get("emails").toString()));
		assertTrue(alfa.get("customer").asBoolean() && !alfa.get("supplier").asBoolean());
		assertEquals("[{\"number\":\"61109010140000071219812874\",\"name\":\"Glowny\"}]", alfa.get("bankAccounts").toString());
		assertTrue(contractors.get("K2").get("supplier").asBoolean());
		assertEquals("[{\"number\":\"27114020040000300201355387\",\"name\":\"Domy\u015blny\"}]",
				contractors.get("K2").get("bankAccounts").toString());
		assertFalse(result.get("hasMoreResults").asBoolean());
	}

	@Test
	void getArticlesOverTwoPages() throws Exception {
		ExchangeDb db = new ExchangeDb("12");
		// Article 1 fills all eight columns: code, name, unit, PKWiU, a contractor's article code
		// and that contractor's short name. The next batch adds A2 at the same time and A3 an hour
		// earlier.
		db.execute("INSERT INTO [12].dbo.saldeo_articles VALUES (?, ?, ?, ?, ?, ?, ?, ?)", 1, "A1", "Kabel", "m", "27.32",
				"K-77", "ALFA", T);
		db.execute("INSERT INTO [12].dbo.saldeo_articles (id, article_code, last_update) VALUES (?, ?, ?)", 2, "A2", T,
				3, "A3", "2024-05-01 09:00:00");
		// A fetch size of 2 splits the three articles into a page of two and a page of one.
		AbstractProvider provider = db.provider("SYNCHRONIZED_ARTICLES.FETCH_SIZE", "2");

		JsonNode page = json(provider.getArticles("12", first()));
		assertEquals(List.of("A1", "A2"), page.get("articles").findValuesAsText("code"));
		// K-77 and ALFA form one foreign code, which is the contractor's article code listed under
		// its short name.
		assertEquals("{\"programId\":\"1\",\"code\":\"A1\",\"name\":\"Kabel\",\"pkwiu\":\"27.32\",\"unit\":\"m\","
				+ "\"forInvoices\":true,\"forDocuments\":true,\"foreignCodes\":[{\"contractorShortName\":\"ALFA\","
				+ "\"contractorArticleCode\":\"K-77\"}],\"programParameters\":null}", page.at("/articles/0").toString());
		assertTrue(page.get("hasMoreResults").asBoolean());
		// lastId is the id of the last article on the page, so the next call resumes after id 2.
		assertEquals("2", page.at("/parameters/lastId").asText());

		page = json(provider.getArticles("12", next(page)));
		assertEquals(List.of("A3"), page.get("articles").findValuesAsText("code"));
		assertFalse(page.get("hasMoreResults").asBoolean());
		assertEquals("3", page.at("/parameters/lastId").asText());
		// A3 is older than page 1, yet lastUpdate does not go back: nothing comes again.
		assertEquals("[]", json(provider.getArticles("12", next(page))).get("articles").toString());
	}

	@Test
	void getCategoriesWithProgramParameters() throws Exception {
		ExchangeDb db = new ExchangeDb("12");
		// An account column added to the category table comes back by name in programParameters.
		db.execute("ALTER TABLE [12].dbo.saldeo_categories ADD account NVARCHAR(20)");
		// C1 has account 330. C2 has a null description and a null account, and it gets an empty
		// programParameters map, not null.
		db.execute("INSERT INTO [12].dbo.saldeo_categories VALUES (?, ?, ?, ?, ?, ?)", 1, "Towary", "Towary handlowe", "C1",
				T, "330", 2, "Uslugi", null, "C2", T, null);

		JsonNode result = json(db.provider().getCategories("12", first()));
		assertEquals("[{\"categoryProgramId\":\"C1\",\"name\":\"Towary\",\"description\":\"Towary handlowe\","
				+ "\"programParameters\":{\"account\":\"330\"}},{\"categoryProgramId\":\"C2\",\"name\":\"Uslugi\","
				+ "\"description\":null,\"programParameters\":{}}]", result.get("categories").toString());
		assertTrue(result.at("/parameters/md5Last").asText().matches("[0-9a-f]{24,32}"));
	}

	@Test
	void getPaymentMethods() throws Exception {
		ExchangeDb db = new ExchangeDb("12");
		// Payment methods have no extra columns, so programParameters stays null, unlike the empty
		// map that categories return.
		db.execute("INSERT INTO [12].dbo.saldeo_payment_methods VALUES (?, ?, ?, ?)", 1, "Przelew", "P1", T, 2, "Gotowka",
				"P2", T);

		assertEquals("[{\"paymentMethodProgramId\":\"P1\",\"name\":\"Przelew\",\"programParameters\":null},"
				+ "{\"paymentMethodProgramId\":\"P2\",\"name\":\"Gotowka\",\"programParameters\":null}]",
				json(db.provider().getPaymentMethods("12", first())).get("paymentMethods").toString());
	}

	@Test
	void getRegisters() throws Exception {
		ExchangeDb db = new ExchangeDb("12");
		db.execute("INSERT INTO [12].dbo.saldeo_registers VALUES (?, ?, ?, ?)", 1, "Zakupy", "R1", T, 2, "Sprzedaz", "R2", T);

		assertEquals("[{\"registerProgramId\":\"R1\",\"name\":\"Zakupy\",\"programParameters\":null},"
				+ "{\"registerProgramId\":\"R2\",\"name\":\"Sprzedaz\",\"programParameters\":null}]",
				json(db.provider().getRegisters("12", first())).get("registers").toString());
	}

	@Test
	void getDimensionsGroupsValuesByCode() throws Exception {
		ExchangeDb db = new ExchangeDb("12");
		// Each row is one value of dimension PROJ, in this order: code, value id, name, type,
		// additional code, value code, description, value additional code, program id, active flag
		// and update time.
		db.execute("INSERT INTO [12].dbo.saldeo_dimensions VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				"PROJ", 1, "Projekt", "ENUM", "PR", "P1", "Projekt 1", "P1X", "PID1", 1, T,
				"PROJ", 2, "Projekt", "ENUM", "PR", "P2", "Projekt 2", null, "PID2", 0, T);

		JsonNode result = json(db.provider().getDimensions("12", first()));
		// The two rows merge into one dimension with two values. is_active 1 and 0 become true and
		// false, and a null value additional code stays null.
		assertEquals("[{\"code\":\"PROJ\",\"name\":\"Projekt\",\"additionalCode\":\"PR\",\"type\":\"ENUM\",\"values\":["
				+ "{\"programId\":\"PID1\",\"code\":\"P1\",\"additionalCode\":\"P1X\",\"description\":\"Projekt 1\","
				+ "\"isActive\":true},{\"programId\":\"PID2\",\"code\":\"P2\",\"additionalCode\":null,"
				+ "\"description\":\"Projekt 2\",\"isActive\":false}]}]", result.get("dimensions").toString());
		assertFalse(result.get("hasMoreResults").asBoolean());

		// A dimension without a type is listed without one; a code with two types fails the call.
		db.execute("INSERT INTO [12].dbo.saldeo_dimensions (dimension_code, value_id, value_code, last_update)"
				+ " VALUES (?, ?, ?, ?)", "NOTE", 1, "N1", T);
		result = json(db.provider().getDimensions("12", first()));
		// findValuesAsText turns a null type into the text null, so the set shows one typed and
		// one untyped dimension.
		assertEquals(Set.of("ENUM", "null"), Set.copyOf(result.get("dimensions").findValuesAsText("type")));
		// Value 2 of PROJ now has type TEXT while value 1 keeps ENUM, so PROJ has two types.
		db.execute("UPDATE [12].dbo.saldeo_dimensions SET dimension_type = ? WHERE value_id = ?", "TEXT", 2);
		assertThrows(ProviderOperationException.class, () -> db.provider().getDimensions("12", first()));
	}

	@Test
	void getDocumentSyncsPeriodically() throws Exception {
		ExchangeDb db = new ExchangeDb("12");
		// A complete sync row holds document id 9001, contractor K1, number, guid, description,
		// numbering type, accounting number and update time. Row 2 below has only an id and an
		// earlier time.
		db.execute("INSERT INTO [12].dbo.saldeo_document_sync VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", 1, "9001", "K1",
				"FV 1/2024", "6f1c2a", "Zaksiegowano", "FV", "KS/5/2024", T);
		db.execute("INSERT INTO [12].dbo.saldeo_document_sync (id, last_update) VALUES (?, ?)", 2, "2024-05-01 09:00:00");
		// A fetch size of 1 puts each sync row on its own page.
		AbstractProvider provider = db.provider("SYNCHRONIZED_DOCUMENT_SYNC.FETCH_SIZE", "1");

		JsonNode result = json(provider.getDocumentSyncsPeriodically("12", first()));
		// Each text column lands in the field of the same meaning, while issueDate and
		// documentStatus come back null.
		assertEquals("[{\"saldeoId\":\"9001\",\"contractorProgramId\":\"K1\",\"documentNumber\":\"FV 1/2024\","
				+ "\"guid\":\"6f1c2a\",\"description\":\"Zaksiegowano\",\"numberingType\":\"FV\","
				+ "\"accountDocumentNumber\":\"KS/5/2024\",\"issueDate\":null,\"documentStatus\":null}]",
				result.get("documentSyncs").toString());
		assertEquals("1", result.at("/parameters/lastId").asText());
		// Page 2 is older than page 1, yet lastUpdate does not go back: nothing comes again.
		result = json(provider.getDocumentSyncsPeriodically("12", next(result)));
		assertEquals("2", result.at("/parameters/lastId").asText());
		// Page 2 takes the last row and flags no further page.
		assertFalse(result.get("hasMoreResults").asBoolean());
		assertEquals("[]", json(provider.getDocumentSyncsPeriodically("12", next(result))).get("documentSyncs").toString());
	}
}
