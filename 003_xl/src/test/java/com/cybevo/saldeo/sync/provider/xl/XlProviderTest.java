package com.cybevo.saldeo.sync.provider.xl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybevo.saldeo.sync.provider.commons.AbstractProvider;
import com.cybevo.saldeo.sync.provider.commons.ProviderFactory;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderOperation;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.company.CompanyDetails;
import com.cybevo.saldeo.sync.provider.commons.exceptions.ProviderInitializationException;
import com.cybevo.saldeo.sync.provider.commons.exceptions.ProviderOperationException;
import com.cybevo.saldeo.sync.provider.stubs.sqlserver.StandInDriver;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.h2.tools.RunScript;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each job of XlProvider as the host runs it: created through ProviderFactory from a settings map,
 * on the SQL Server stand-in with a new in-memory database built from schema/xl.sql and the rows
 * each test inserts. Results are read as the host prints them, field by field.
 * <p>
 * The stand-in's databases share one set of tables, so every database listed in sys.databases
 * holds the same CDN tables and rows: discovery is shown through what sys.databases and
 * db.conf.exclude decide, and a company database without a row stands for an unknown one.
 */
class XlProviderTest {

	/**
	 * Reads expected text with single quotes and bare field names, and turns results into trees
	 * from their fields alone, ignoring getters, so the names in an expected string are field
	 * names such as fullname or nipKraj.
	 */
	private static final ObjectMapper MAPPER = JsonMapper.builder()
			.enable(JsonReadFeature.ALLOW_SINGLE_QUOTES, JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES)
			.visibility(PropertyAccessor.ALL, Visibility.NONE)
			.visibility(PropertyAccessor.FIELD, Visibility.ANY)
			.build();

	/**
	 * Static, so each test instance, which JUnit creates anew per test, still gets a new number:
	 * the first test uses mem:xl1, the next mem:xl2, and no rows carry over.
	 */
	private static final AtomicInteger DATABASES = new AtomicInteger();

	/**
	 * The company program id passed to each job; it is also the first name the tests list in
	 * sys.databases.
	 */
	private static final String DB = "XL_A";

	/** 2024-01-01 00:00 as XL seconds since 1990-01-01. */
	private static final int T = 1072915200;

	/**
	 * Set anew in createDatabase; insert, sql and provider all read it.
	 */
	private String url;

	@BeforeEach
	void createDatabase() throws Exception {
		// As the host does: loading the class registers it with ProviderFactory.
		Class.forName(XlProvider.class.getName());
		url = StandInDriver.PREFIX + "mem:xl" + DATABASES.incrementAndGet();
		try (Connection connection = DriverManager.getConnection(url);
				Reader schema = new InputStreamReader(getClass().getResourceAsStream("/schema/xl.sql"), StandardCharsets.UTF_8)) {
			// Creates the CDN and sys tables the tests fill; a test that inserts nothing sees them
			// empty.
			RunScript.execute(connection, schema);
		}
	}

	@Test
	void constructionReadsContractorTypesAndExcludedDatabases() throws Exception {
		// Two databases are listed, but the exclude setting drops XL_B, so only XL_A appears among
		// the companies.
		listDatabases("XL_A", "XL_B");
		insert("CDN.Firma", "Frm_GIDNumer, Frm_GIDFirma, Frm_Nazwa1", 1, 1, "Demo");
		// Four contractors of types 0, 8, 16 and 24; only 8 and 16 match the setting, so 0 and 24
		// are left out, showing each type is matched exactly.
		insert("CDN.KntKarty", "Knt_GIDNumer, Knt_Typ", 1, 0, 2, 8, 3, 16, 4, 24);
		// No db.password: it is optional. A type that is not a number is skipped.
		AbstractProvider provider = provider("settings.contractor.synchronize.types", "16, x ,8",
				"db.conf.exclude", " XL_B , ,");

		// The setting " 16, x ,8" is split at commas and trimmed, with "x" skipped, and " XL_B ,
		// ," yields just XL_B; contractor 2 comes before 3.
		assertJson("{contractors: [{programId: '2'}, {programId: '3'}]}", provider.getContractors(DB, parameters()));
		assertEquals(List.of("XL_A:Demo"), companies(provider));
	}

	@Test
	void readSourceVersionGivesHighestVersion() throws Exception {
		// Both databases read the one shared CDN.SystemCDN, so its version rows stand for the
		// databases' versions. Parts are compared as numbers: 2024.1 is above 2023.12.
		listDatabases("XL_A", "XL_B");
		// Four version rows, one of them null; the null row does not stop the read, and 2024.1
		// wins over both 2023 values.
		insert("CDN.SystemCDN", "SYS_ID, SYS_Wartosc", 3, "2023.2", 3, "2024.1", 3, "2023.12", 3, null);

		assertJson("{version: '2024.1'}", provider().readSourceVersion());
	}

	@Test
	void getCompaniesListsOnlineUserDatabasesWithLatestFirmRow() throws Exception {
		listDatabases("XL_A", "XL_B");
		// Adds master (database_id 1) and XL_OFF (state 1) beside the two listed names; neither
		// appears in the result.
		insert("sys.databases", "name, database_id, state", "master", 1, 0, "XL_OFF", 20, 1);
		// Two firm rows with Frm_GIDFirma 1; the one with the higher Frm_GIDNumer, 2, gives the
		// name, and both databases read it from the shared table.
		insert("CDN.Firma", "Frm_GIDNumer, Frm_GIDFirma, Frm_Nazwa1", 1, 1, "Old name", 2, 1, "Demo");

		assertEquals(List.of("XL_A:Demo", "XL_B:Demo"), companies(provider()));
	}

	@Test
	void getCompanyReadsLatestFirmRow() throws Exception {
		insert("CDN.Firma", "Frm_GIDNumer, Frm_GIDFirma, Frm_Nazwa1", 1, 1, "Old");
		// Nazwa1 to Nazwa3 join with spaces into the full name while the null Nazwa4 adds nothing,
		// " Prosta 1 " is trimmed and the blank telephone " " becomes null.
		insert("CDN.Firma", "Frm_GIDNumer, Frm_GIDFirma, Frm_Nazwa1, Frm_Nazwa2, Frm_Nazwa3, Frm_Nazwa4, Frm_Ulica, "
				+ "Frm_Miasto, Frm_KodP, Frm_NIP, Frm_Email, Frm_Telefon1", 2, 1, "Demo", "Handel", "Sp. z o.o.", null,
				" Prosta 1 ", "Warszawa", "00-001", "5250000000", "biuro@demo.pl", " ");

		// The row with Frm_GIDNumer 2 outranks "Old", so shortName is Demo, and the company id
		// returned is the database name passed in.
		CompanyDetails company = provider().getCompany(DB);
		assertEquals(DB, company.getSourceCompanyProgramId().getCompanyProgramId());
		assertJson("{shortName: 'Demo', fullname: 'Demo Handel Sp. z o.o.', street: 'Prosta 1', city: 'Warszawa',"
				+ " postcode: '00-001', vatNumber: '5250000000', email: 'biuro@demo.pl', telephone: null}", company);
	}

	@Test
	void getProviderNameIsFixed() throws Exception {
		assertEquals("COMARCH_XL_VATERI", provider().getProviderName(DB));
	}

	@Test
	void getProviderSupportOperationListsSixOperations() throws Exception {
		// Compared as sets, so order does not matter, but any extra or missing operation fails.
		assertEquals(EnumSet.of(ProviderOperation.SYNCHRONIZED_CONTRACTORS, ProviderOperation.SYNCHRONIZED_CATEGORIES,
				ProviderOperation.SYNCHRONIZED_PAYMENT_METHODS, ProviderOperation.SYNCHRONIZED_REGISTERS,
				ProviderOperation.SYNCHRONIZED_DIMENSIONS, ProviderOperation.SYNCHRONIZED_DOCUMENT_SYNC),
				provider().getProviderSupportOperation().getOperations());
	}

	@Test
	void getContractorsReadsDefaultTypesWithBankAccounts() throws Exception {
		String columns = "Knt_GIDNumer, Knt_Typ, Knt_Akronim, Knt_Nazwa1, Knt_Nazwa2, Knt_Nazwa3, Knt_EMail, Knt_Nip, "
				+ "Knt_NipPrefiks, Knt_Telefon1, Knt_Ulica, Knt_Miasto, Knt_KodP, Knt_NrRachunku, Knt_LastModL";
		// Contractor 3, of type 16 alone, is missing from the three expected entries, so 16 by
		// itself is outside the default types; its T + 90 then plays no part in lastUpdate, which
		// is contractor 2's T + 50.
		insert("CDN.KntKarty", columns,
				1, 0, "NONE", "None", null, null, null, null, null, null, null, null, null, " ", T,
				2, 8, "SUP", "Supplier", "Sp.", "z o.o.", "s@sup.pl", "123", "EL", "22 1", "Long 2", "Athens", "100", "PL61 1090", T + 50,
				3, 16, "CUS", "Customer only", null, null, null, null, null, null, null, null, null, "PL02", T + 90,
				4, 24, "BOTH", "Both", null, null, null, null, "PL", null, null, null, null, null, T + 20);

		// lastId is the highest returned id, 4. The blank account " " gives no bank account,
		// prefix EL shows as GR and PL as PL, and the types set the flags: 0 neither, 8 supplier,
		// 24 both.
		assertJson(("{parameters: {lastId: '4', lastUpdate: '%d'}, hasMoreResults: false, contractors: ["
				+ "{programId: '1', username: 'NONE', fullUsername: 'None', supplier: false, customer: false, bankAccounts: [], emails: []},"
				+ "{programId: '2', username: 'SUP', fullUsername: 'Supplier Sp. z o.o.', emails: ['s@sup.pl'], nip: '123',"
				+ " nipKraj: 'GR', telNr: '22 1', street: 'Long 2', town: 'Athens', postalCode: '100',"
				+ " supplier: true, customer: false, bankAccounts: [{number: 'PL61 1090'}]},"
				+ "{programId: '4', nipKraj: 'PL', supplier: true, customer: true, bankAccounts: []}]}").formatted(millis(T + 50)),
				provider().getContractors(DB, parameters()));
	}

	@Test
	void getCategoriesExpandsCodesPlanAndRereadsAllWhenItChanges() throws Exception {
		// Only WMR_Kategoria 1 rows count, so MPK and Sales are left out; the root COSTS is not
		// listed itself but starts each name path, and " Office costs " is trimmed.
		insert("CDN.Wymiary", "WMR_ID, WMR_ParID, WMR_RootID, WMR_Typ, WMR_Kategoria, WMR_Nazwa, WMR_Opis, WMR_Konto",
				1, 0, 0, 1, 1, "COSTS", "Costs", null,
				2, 1, 1, 3, 1, "Office", " Office costs ", null,
				3, 2, 1, 2, 1, "Paper", null, null,
				4, 1, 1, 4, 1, "Accounts", "Cost accounts", "401",
				10, 0, 0, 1, 0, "MPK", "Not a category", null,
				11, 10, 10, 2, 0, "Sales", null, null);
		// Accounts under the codes-plan row's 401: the two 401-1 rows give one category, described
		// by the second row's names joined; 401-2 is kept; the archived 401-3, the non-analytic
		// 401-9 and 402-1 are left out.
		insert("CDN.Konta", "KKS_GIDNumer, KKS_Konto, KKS_Nazwa, KKS_Nazwa2, KKS_Analityka, KKS_Archiwalny, KKS_CzasModyfikacji",
				1, "401-1", "Old name", null, 1, 0, T,
				2, "401-1", "Materials", "used", 1, 0, T,
				3, "401-2", "Energy", null, 1, 0, T + 5,
				4, "401-3", "Archived", null, 1, 1, T,
				5, "401-9", "Synthetic", null, 0, 0, T,
				6, "402-1", "Other", null, 1, 0, T);
		AbstractProvider provider = provider();

		ProviderParameters first = provider.getCategories(DB, parameters());
		String all = "{parameters: {lastId: '4', codePlanLastUpdate: '%d'}, categories: ["
				+ "{categoryProgramId: '2', name: 'COSTS.Office', description: 'Office costs'},"
				+ "{categoryProgramId: '3', name: 'COSTS.Office.Paper', description: null},"
				+ "{categoryProgramId: '4.401', name: 'COSTS.Accounts.401', description: 'Cost accounts'},"
				+ "{categoryProgramId: '4.401-1', name: 'COSTS.Accounts.401-1', description: 'Materials used'},"
				+ "{categoryProgramId: '4.401-2', name: 'COSTS.Accounts.401-2', description: 'Energy'}]}";
		// lastId 4 is the highest WMR_ID listed, and codePlanLastUpdate is the newest
		// KKS_CzasModyfikacji, T + 5 of 401-2, kept in XL seconds rather than milliseconds.
		assertJson(all.formatted(T + 5), first);
		// Nothing lies above lastId 4 and no account is newer than T + 5, so no category comes
		// back.
		assertJson("{parameters: {lastId: '4'}, categories: []}", provider.getCategories(DB, next(first)));
		// Row 6 is 402-1, outside every listed path, yet raising it to T + 9 returns the whole
		// list again, categories 2 and 3 included, with the cursor at T + 9.
		sql("UPDATE CDN.Konta SET KKS_CzasModyfikacji = ? WHERE KKS_GIDNumer = ?", T + 9, 6);
		assertJson(all.formatted(T + 9), provider.getCategories(DB, next(first)));
	}

	@Test
	void getPaymentMethodsNamesWithoutDays() throws Exception {
		// Only Kon_Numer 736 rows are payment methods; the 737 row and its T + 99 count for
		// neither the list nor the cursor.
		insert("CDN.Konfig", "Kon_Numer, Kon_Lp, Kon_Wartosc, Kon_CzasModyfikacji",
				736, 2, "Transfer   14", T + 30, 736, 1, " Cash  0 ", T, 737, 3, "Not a payment method", T + 99);

		// The trailing day count and spaces are cut, so "Transfer   14" becomes Transfer and "
		// Cash  0 " becomes Cash. Ids come from Kon_Lp, with Lp 1 first, and lastUpdate is T + 30
		// as epoch milliseconds.
		assertJson(("{parameters: {lastUpdate: '%d'}, paymentMethods: [{paymentMethodProgramId: '1', name: 'Cash'},"
				+ " {paymentMethodProgramId: '2', name: 'Transfer'}]}").formatted(millis(T + 30)),
				provider().getPaymentMethods(DB, parameters()));
	}

	@Test
	void getRegistersJoinsNameAndDescription() throws Exception {
		// Only Naz_GIDTyp 576 rows count; row 3, with an empty name and a blank description, gives
		// no register.
		insert("CDN.Nazwy", "Naz_GIDTyp, Naz_GIDLp, Naz_Nazwa, Naz_Opis",
				576, 1, "VAT", "Sales", 576, 2, " ZAK ", null, 576, 3, "", " ", 575, 4, "Other", null);

		// A description is joined with " - ", a null one leaves just the trimmed name, and
		// REGISTER_PROGRAM_NAME holds the name alone; the order, 2 before 1, is checked index by
		// index.
		assertJson("{registers: [{registerProgramId: '2', name: 'ZAK', programParameters: {REGISTER_PROGRAM_NAME: 'ZAK'}},"
				+ " {registerProgramId: '1', name: 'VAT - Sales', programParameters: {REGISTER_PROGRAM_NAME: 'VAT'}}]}",
				provider().getRegisters(DB, parameters()));
	}

	@Test
	void getDimensionsReadsDimensionsProjectsCostStructureLocationsAndSeries() throws Exception {
		// Ended (WMR_AktywnyDo 1) and Archived are left out of MPK, while Dept with 0 and 0 and
		// North with WMR_AktywnyOd 1 stay; the inactive KRK, the Other dictionary row and the
		// unnamed series 3 are left out too.
		dimensionRows();

		// A value's code is its path of names under the root joined with dots; additionalCode is
		// the own name for MPK, PRJ_Kod for projects and null for Centrum. The root Company node
		// is not listed, and the three update cursors are XL seconds (T + 7, T, T + 3), not
		// milliseconds.
		assertJson(("{parameters: {lastId: '13', projectLastId: '3', costStructureLastId: '102', costStructureLastUpdate: '%d',"
				+ " locationLastId: '1', locationLastUpdate: '%d', seriesLastId: '1', seriesLastUpdate: '%d'}, dimensions: ["
				+ "{code: 'MPK', name: 'Cost centres', type: null, values: ["
				+ "  {programId: '11', code: 'Dept', additionalCode: 'Dept', description: 'Departments', isActive: true},"
				+ "  {programId: '12', code: 'Dept.Sales', additionalCode: 'Sales', description: null},"
				+ "  {programId: '13', code: 'Dept.Sales.North', additionalCode: 'North'}]},"
				+ "{code: 'Projekt', type: 'ENUM', values: [{programId: '1', code: 'Build', additionalCode: 'P1', description: 'A building', isActive: true},"
				+ "  {programId: '2', code: 'Repair', additionalCode: 'P2'}, {programId: '3', code: 'Build.Stage A', additionalCode: 'A'}]},"
				+ "{code: 'Centrum', values: [{programId: '101', code: 'Office', additionalCode: null, isActive: true},"
				+ "  {programId: '102', code: 'Office.Board'}]},"
				+ "{code: 'Lokalizacja', values: [{programId: '1', code: 'WAW', description: 'Warsaw', isActive: true}]},"
				+ "{code: 'Seria', values: [{programId: '1', code: 'A', description: 'Series A', isActive: true}]}]}").formatted(T + 7, T, T + 3),
				provider().getDimensions(DB, parameters()));
	}

	@Test
	void getDocumentSyncsPeriodicallyFormatsAccountingNumbers() throws Exception {
		documentRows();
		// Three documents that must not come back: 1002 has GIDTyp 1489, 1003 an empty SALDEO_ID,
		// and 1004 keeps its value under the OTHER attribute.
		insert("CDN.TraNag", "TrN_GIDTyp, TrN_GIDNumer, TrN_TrNNumer, TrN_TrNRok, TrN_TrNMiesiac, TrN_TrNSeria, TrN_DokumentObcy, TrN_KntNumer",
				1489, 1002, 3, 2024, 1, "A", "Other type", 1, 2033, 1003, 4, 2024, 1, "A", "Empty SALDEO_ID", 1,
				2033, 1004, 5, 2024, 1, "A", "Other attribute", 1);
		insert("CDN.Atrybuty", "Atr_AtkId, Atr_ObiNumer, Atr_Wartosc", 1, 1002, "S-3", 1, 1003, "", 2, 1004, "S-5");
		insert("CDN.TrNOpisy", "TnO_TrnTyp, TnO_TrnNumer, TnO_Opis", 1489, 1002, "x", 2033, 1003, "x", 2033, 1004, "x");

		AbstractProvider provider = provider();
		ProviderParameters first = provider.getDocumentSyncsPeriodically(DB, parameters());
		// With pattern 1/3/1/7, FS 1000 becomes FS-15/24/A/03: number 15, year 2024 as 24, serial
		// A, month 3 as 03. FZ 1001 has its blank serial " " dropped, giving FZ-7/24/11.
		assertJson("{parameters: {lastId: '1001'}, documentSyncs: ["
				+ "{guid: '1000', saldeoId: 'S-1', contractorProgramId: '1', documentNumber: 'FS 15/24', description: 'Sale',"
				+ " numberingType: 'FS', accountDocumentNumber: 'FS-15/24/A/03'},"
				+ "{guid: '1001', saldeoId: 'S-2', contractorProgramId: '2', documentNumber: 'ZK 7', description: 'Purchase',"
				+ " numberingType: 'FZ', accountDocumentNumber: 'FZ-7/24/11'}]}", first);
		// Without a numbering format row, no new document is still an empty list.
		sql("UPDATE CDN.Konfig SET Kon_Archiwalny = 1");
		// The cursor 1001 comes back unchanged.
		assertJson("{parameters: {lastId: '1001'}, documentSyncs: []}", provider.getDocumentSyncsPeriodically(DB, next(first)));
	}

	@Test
	void contractorPagesFollowLastIdAndLastUpdate() throws Exception {
		insert("CDN.KntKarty", "Knt_GIDNumer, Knt_Typ, Knt_LastModL", 1, 8, T + 10, 2, 8, T, 3, 8, T + 5);
		// FETCH_SIZE 2 caps each page at two contractors; a page of two with one left sets
		// hasMoreResults.
		AbstractProvider provider = provider("SYNCHRONIZED_CONTRACTORS.FETCH_SIZE", "2");

		ProviderParameters first = provider.getContractors(DB, parameters());
		// Ids come in order 1, 2, and lastUpdate is the page's newest change, contractor 1's T +
		// 10, in epoch milliseconds.
		assertJson("{hasMoreResults: true, parameters: {lastId: '2', lastUpdate: '%d'}, contractors: [{programId: '1'}, {programId: '2'}]}"
				.formatted(millis(T + 10)), first);
		// The filter Knt_LastModL > T + 10 OR Knt_GIDNumer > 2 admits only 3, whose older T + 5
		// leaves lastUpdate at T + 10.
		ProviderParameters second = provider.getContractors(DB, next(first));
		assertJson("{hasMoreResults: false, parameters: {lastId: '3', lastUpdate: '%d'}, contractors: [{programId: '3'}]}"
				.formatted(millis(T + 10)), second);
		// A changed contractor below lastId comes again through lastUpdate; lastId stays.
		sql("UPDATE CDN.KntKarty SET Knt_LastModL = ? WHERE Knt_GIDNumer = ?", T + 20, 2);
		// Contractor 2 passes by T + 20 > T + 10 even though 2 is below lastId 3.
		ProviderParameters third = provider.getContractors(DB, next(second));
		assertJson("{parameters: {lastId: '3', lastUpdate: '%d'}, contractors: [{programId: '2'}]}".formatted(millis(T + 20)), third);
		// A full page of changed contractors below lastId gives its own last id, so contractor 3,
		// changed before the page's newest, still comes with the next page.
		sql("UPDATE CDN.KntKarty SET Knt_LastModL = ? WHERE Knt_GIDNumer < ?", T + 30, 3);
		sql("UPDATE CDN.KntKarty SET Knt_LastModL = ? WHERE Knt_GIDNumer = ?", T + 25, 3);
		ProviderParameters fourth = provider.getContractors(DB, next(third));
		assertJson("{hasMoreResults: true, parameters: {lastId: '2', lastUpdate: '%d'}, contractors: [{programId: '1'}, {programId: '2'}]}"
				.formatted(millis(T + 30)), fourth);
		// The filter Knt_LastModL > T + 30 OR Knt_GIDNumer > 2 admits only 3, whose T + 25 would
		// not pass by date alone.
		assertJson("{parameters: {lastId: '3'}, contractors: [{programId: '3'}]}", provider.getContractors(DB, next(fourth)));
	}

	@Test
	void dimensionsAndDocumentsResumeFromTheirCursors() throws Exception {
		dimensionRows();
		documentRows();
		AbstractProvider provider = provider();
		ProviderParameters dimensions = provider.getDimensions(DB, parameters());
		// Both results are kept, and each later call below resumes from these first cursors, not
		// from the call before it.
		ProviderParameters documents = provider.getDocumentSyncsPeriodically(DB, parameters());

		// Nothing is newer than the cursors, so no dimension is returned at all.
		assertJson("{dimensions: []}", provider.getDimensions(DB, next(dimensions)));
		// Location 1 goes from T to T + 1, past the saved T, so it is listed again.
		sql("UPDATE CDN.Slowniki SET SLW_CzasModyfikacji = ? WHERE SLW_ID = ?", T + 1, 1);
		// Node 101 moves from T to T + 8, past the saved T + 7, so it is listed again; node 102
		// stays out.
		sql("UPDATE CDN.FrmStruktura SET FRS_CzasModyfikacji = ? WHERE FRS_GIDNumer = ?", T + 8, 101);
		// Series 2 is above seriesLastId 1, so it is listed while series 1, still at the saved T +
		// 3, is not.
		insert("CDN.Serie", "SER_GIDNumer, SER_Nazwa, SER_CzasModyfikacji", 2, "B", T);
		// The parent row of value 21 does not exist: its name is left as it is.
		insert("CDN.Wymiary", "WMR_ID, WMR_ParID, WMR_RootID, WMR_Typ, WMR_Nazwa", 20, 10, 10, 2, "New", 21, 99, 10, 2, "Orphan");
		// Sub-project 5 of P1 comes before 4 of P2 in the walk; projectLastId is still the highest.
		insert("CDN.PrjStruktura", "PRJ_GIDNumer, PRJ_GRONumer, PRJ_Kod, PRJ_Nazwa", 4, 2, "P4", "New", 5, 1, "P5", "New");
		// Only rows past the cursors return: MPK 20 and 21 above lastId 13, and projects 5 then 4
		// above projectLastId 3. The cost and location cursors rise to T + 8 and T + 1.
		assertJson(("{parameters: {lastId: '21', projectLastId: '5', costStructureLastUpdate: '%d', locationLastUpdate: '%d',"
				+ " seriesLastId: '2'}, dimensions: [{code: 'MPK', values: [{programId: '20'}, {programId: '21', code: 'Orphan'}]},"
				+ " {code: 'Projekt', values: [{programId: '5'}, {programId: '4'}]}, {code: 'Centrum', values: [{programId: '101'}]},"
				+ " {code: 'Lokalizacja', values: [{programId: '1'}]}, {code: 'Seria', values: [{programId: '2'}]}]}").formatted(T + 8, T + 1),
				provider.getDimensions(DB, next(dimensions)));
		// A database error while reading projects fails the job instead of giving a partial list.
		sql("DROP TABLE CDN.PrjStruktura");
		// The same starting cursor is reused, so the failure comes from the dropped table alone.
		assertThrows(ProviderOperationException.class, () -> provider.getDimensions(DB, next(dimensions)));

		// No new document: the lastId stays.
		assertJson("{parameters: {lastId: '1001'}, documentSyncs: []}", provider.getDocumentSyncsPeriodically(DB, next(documents)));
		// GIDTyp 1529 gives an FK document; with no serial its number is FK-9/24/12, month 12
		// written as is.
		insert("CDN.TraNag", "TrN_GIDTyp, TrN_GIDNumer, TrN_TrNNumer, TrN_TrNRok, TrN_TrNMiesiac, TrN_KntNumer", 1529, 1007, 9, 2024, 12, 1);
		insert("CDN.Atrybuty", "Atr_AtkId, Atr_ObiNumer, Atr_Wartosc", 1, 1007, "S-7");
		insert("CDN.TrNOpisy", "TnO_TrnTyp, TnO_TrnNumer, TnO_Opis", 1529, 1007, "Correction");
		assertJson("{parameters: {lastId: '1007'}, documentSyncs: [{guid: '1007', accountDocumentNumber: 'FK-9/24/12'}]}",
				provider.getDocumentSyncsPeriodically(DB, next(documents)));
	}

	@Test
	void getCompanyOfUnknownCompanyFails() throws Exception {
		// No firm row exists in this test, so XL_X has no company; the message is carried by the
		// cause, not by the outer exception.
		ProviderOperationException e = assertThrows(ProviderOperationException.class, () -> provider().getCompany("XL_X"));
		assertEquals("The company does not exist; id = XL_X", e.getCause().getMessage());
	}

	@Test
	void missingRequiredSettingFails() {
		// A null value removes db.user from the settings, so creation fails before any job runs,
		// and the message shows the null value.
		ProviderInitializationException e = assertThrows(ProviderInitializationException.class, () -> provider("db.user", null));
		assertTrue(e.getMessage().contains("One of required property is null"), e.getMessage());
		assertTrue(e.getMessage().contains(": null;"), e.getMessage());
	}

	/** MPK > Dept > Sales > North (and an ended value), projects, a cost structure, a location and a series. */
	private void dimensionRows() throws Exception {
		// Row 10, of WMR_Typ 1, becomes the MPK dimension; every other row has WMR_RootID 10 and
		// hangs from it through WMR_ParID.
		insert("CDN.Wymiary", "WMR_ID, WMR_ParID, WMR_RootID, WMR_Typ, WMR_Nazwa, WMR_Opis, WMR_Archiwalny, WMR_AktywnyOd, WMR_AktywnyDo",
				10, 0, 0, 1, "MPK", "Cost centres", 0, null, null,
				11, 10, 10, 3, "Dept", "Departments", 0, 0, 0,
				12, 11, 10, 3, "Sales", null, 0, null, null,
				13, 12, 10, 2, "North", null, 0, 1, null,
				14, 10, 10, 2, "Ended", null, 0, null, 1,
				15, 10, 10, 2, "Archived", null, 1, null, null);
		// P1 and P2 have PRJ_GRONumer 0; Stage A has 1, which puts it under Build and gives the
		// code Build.Stage A.
		insert("CDN.PrjStruktura", "PRJ_GIDNumer, PRJ_GRONumer, PRJ_Kod, PRJ_Nazwa, PRJ_Opis",
				1, 0, "P1", "Build", "A building", 2, 0, "P2", "Repair", null, 3, 1, "A", "Stage A", null);
		// Node 100, with parent 0, is not listed, while Office and Board below it are; Board's T +
		// 7 is the newest time.
		insert("CDN.FrmStruktura", "FRS_ID, FRS_GIDNumer, FRS_GRONumer, FRS_StrTyp, FRS_Warstwa, FRS_Nazwa, FRS_CzasModyfikacji",
				1, 100, 0, 1000, 2, "Company", T, 2, 101, 100, 1001, 3, "Office", T, 3, 102, 101, 1001, 4, "Board", T + 7);
		// Only Lokalizacje rows with SLW_Aktywny 1 become locations, taking the code from
		// SLW_WartoscS and the description from SLW_Nazwa.
		insert("CDN.Slowniki", "SLW_ID, SLW_Kategoria, SLW_WartoscS, SLW_Nazwa, SLW_Aktywny, SLW_CzasModyfikacji",
				1, "Lokalizacje", "WAW", "Warsaw", 1, T, 2, "Lokalizacje", "KRK", "Inactive", 0, T, 3, "Other", "X", "x", 1, T);
		// Series 3 has an empty name and is left out, so seriesLastId stays 1.
		insert("CDN.Serie", "SER_GIDNumer, SER_Nazwa, SER_Opis, SER_CzasModyfikacji", 1, "A", "Series A", T + 3, 3, "", "No name", T);
	}

	/** An FS and an FZ with a SALDEO_ID, and the numbering pattern number/yy/serial/mm. */
	private void documentRows() throws Exception {
		// Kon_Archiwalny 0 keeps the format row active until the periodic test sets it to 1.
		insert("CDN.Konfig", "Kon_Numer, Kon_Lp, Kon_Wartosc, Kon_Komentarz, Kon_Archiwalny", 1, 1, "1/3/1/7", "Format numeracji dokumentów", 0);
		// Two contractors, ids 1 and 2, one row per value since only one column is named.
		insert("CDN.KntKarty", "Knt_GIDNumer", 1, 2);
		// Only class 1, SALDEO_ID, supplies a document's saldeoId.
		insert("CDN.AtrybutyKlasy", "AtK_ID, AtK_Nazwa", 1, "SALDEO_ID", 2, "OTHER");
		// GIDTyp 2033 gives an FS and 1521 an FZ, as the expected numberingType shows.
		insert("CDN.TraNag", "TrN_GIDTyp, TrN_GIDNumer, TrN_TrNNumer, TrN_TrNRok, TrN_TrNMiesiac, TrN_TrNSeria, TrN_DokumentObcy, TrN_KntNumer",
				2033, 1000, 15, 2024, 3, "A", "FS 15/24", 1, 1521, 1001, 7, 2024, 11, " ", "ZK 7", 2);
		insert("CDN.Atrybuty", "Atr_AtkId, Atr_ObiNumer, Atr_Wartosc", 1, 1000, "S-1", 1, 1001, "S-2");
		insert("CDN.TrNOpisy", "TnO_TrnTyp, TnO_TrnNumer, TnO_Opis", 2033, 1000, "Sale", 1521, 1001, "Purchase");
	}

	/** Lists the databases in sys.databases, with the CDN.SystemCDN row that admits them. */
	private void listDatabases(String... names) throws Exception {
		// The cast passes the names as the varargs array itself, so each becomes its own
		// one-column row.
		insert("sys.databases", "name", (Object[]) names);
		insert("CDN.SystemCDN", "SYS_ID, SYS_Wartosc", 2001, "1");
	}

	/** Inserts rows: values holds one row after another, each in the order of columns. */
	private void insert(String table, String columns, Object... values) throws Exception {
		int n = columns.split(",").length;
		// For two columns this gives INSERT INTO t(a, b) VALUES (?, ?).
		String sql = "INSERT INTO " + table + "(" + columns + ") VALUES (" + String.join(", ", Collections.nCopies(n, "?")) + ")";
		// Each row is a separate statement on its own connection.
		for (int i = 0; i < values.length; i += n) {
			// Arrays.copyOfRange pads with null when values run short, so a trailing partial row
			// gets nulls for its last columns.
			sql(sql, Arrays.copyOfRange(values, i, i + n));
		}
	}

	private void sql(String sql, Object... values) throws Exception {
		try (Connection connection = DriverManager.getConnection(url);
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			// executeUpdate serves the inserts, the updates and the DROP TABLE alike.
			statement.executeUpdate();
		}
	}

	/** The provider as the host creates it; each pair of settings adds (or, with null, removes) one. */
	private AbstractProvider provider(String... settings) throws ProviderInitializationException {
		// No db.password by default, as the first test needs.
		Map<String, String> properties = new HashMap<>(Map.of("db.driver", StandInDriver.class.getName(),
				"db.connection.url", url, "db.user", "sa"));
		for (int i = 0; i < settings.length; i += 2) {
			properties.put(settings[i], settings[i + 1]);
			// Each put adds at most one null value, so removing one null per step drops that key;
			// an odd number of settings throws ArrayIndexOutOfBoundsException.
			properties.values().remove(null);
		}
		return ProviderFactory.getInstance().createProvider(XlProvider.class.getName(), properties);
	}

	private static ProviderParameters parameters() {
		// An empty map carries no cursor, so the job reads from the start.
		return ProviderParameters.newInstance(new HashMap<>());
	}

	/** The parameters for the next call, as the host passes back what the provider returned. */
	private static ProviderParameters next(ProviderParameters result) {
		// A new map holding the returned entries, so the call sees every cursor the last result
		// held.
		return ProviderParameters.newInstance(new HashMap<>(result.getParameters()));
	}

	private static List<String> companies(AbstractProvider provider) throws Exception {
		// Sorted, so the check does not depend on the order getCompanies returns.
		return provider.getCompanies().stream().map(c -> c.getCompanyProgramId() + ":" + c.getShortName()).sorted()
				.collect(Collectors.toList());
	}

	/** XL seconds since 1990-01-01 in the JVM's zone, as epoch milliseconds. */
	private static long millis(int xlSeconds) {
		// 1000L keeps the product a long: T * 1000 is over 10^12, past the int range. millis(T) is
		// local midnight of 1990-01-01 plus 1,072,915,200,000 ms.
		return LocalDateTime.of(1990, 1, 1, 0, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() + xlSeconds * 1000L;
	}

	/**
	 * Asserts that result, read field by field as the host prints it, holds what expected lists
	 * (JSON; quotes optional). Fields it leaves out are not checked; arrays must match in length.
	 */
	private static void assertJson(String expected, Object result) throws Exception {
		assertHolds(MAPPER.readTree(expected), MAPPER.valueToTree(result), "");
	}

	private static void assertHolds(JsonNode expected, JsonNode actual, String path) {
		if (expected.isObject()) {
			// Only keys in expected are read; path gives a missing node for an absent field, which
			// never equals an expected null, so a null in expected requires the field to be
			// present.
			expected.fields().forEachRemaining(e -> assertHolds(e.getValue(), actual.path(e.getKey()), path + "." + e.getKey()));
		} else if (expected.isArray()) {
			// Array lengths must match exactly, and the elements are then checked by the same
			// partial rules.
			assertEquals(expected.size(), actual.size(), path + ": " + actual);
			for (int i = 0; i < expected.size(); i++) {
				assertHolds(expected.get(i), actual.get(i), path + "[" + i + "]");
			}
		} else {
			// JsonNode equality depends on type: "2" as text does not equal 2 as a number, so
			// quoted expected ids mean string fields.
			assertEquals(expected, actual, path);
		}
	}
}
