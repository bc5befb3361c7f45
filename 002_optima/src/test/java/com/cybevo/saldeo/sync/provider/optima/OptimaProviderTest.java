/*
 * Drives the provider's public operations end to end against an OptimaStandIn database that is
 * rebuilt before each test. Each test inserts rows into the CDN tables it needs, builds a provider
 * through db.provider(...) with setting pairs or through db.providerOfVersion(...), and compares
 * the result with expected JSON through MAPPER. Paging tests feed each result back through
 * next(...), the way consecutive calls carry lastId, lastUpdate and the prefixed document keys
 * forward. Timestamps are made relative to now so that filters based on age keep working, and they
 * are compared as epoch-millisecond strings.
 */
package com.cybevo.saldeo.sync.provider.optima;

import static com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderOperation.CATEGORY_PATTERN;
import static com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderOperation.SYNCHRONIZED_DOCUMENTS_FROM_SALDEO;
import static com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderOperation.SYNCHRONIZED_DOCUMENT_SYNC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybevo.saldeo.sync.provider.commons.AbstractProvider;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderOperation;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.export.DocumentExport;
import com.cybevo.saldeo.sync.provider.commons.exceptions.ProviderInitializationException;
import com.cybevo.saldeo.sync.provider.commons.exceptions.ProviderOperationException;
import com.cybevo.saldeo.sync.provider.commons.exceptions.VersionUnavailableException;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * One test per operation of the provider, then the rules they rest on, each on a database of its own.
 */
class OptimaProviderTest {

    /**
     * Used both as the company id passed to every operation and as the database named after "NET:"
     * in the Baz_dostep column of Bazy rows.
     */
    private static final String COMPANY = "CDN_Firma";

    /**
     * Column list of Kategorie shared by several inserts; the values that follow come in groups of
     * seven in this order.
     */
    private static final String CATEGORY = "Kat_KatID, Kat_ParentID, Kat_Poziom, Kat_KodOgolny, Kat_KodSzczegol, Kat_Typ, Kat_TS_Mod";

    /**
     * Reads results by their fields, as the host prints them.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .visibility(PropertyAccessor.ALL, Visibility.NONE).visibility(PropertyAccessor.FIELD, Visibility.ANY)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .enable(JsonReadFeature.ALLOW_SINGLE_QUOTES, JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES).build();

    private OptimaStandIn db;

    /**
     * Runs before each test, so no test sees rows inserted by another.
     */
    @BeforeEach
    void createDatabase() throws Exception {
        db = new OptimaStandIn(true);
    }

    @Test
    void constructionTakesWindowsAuthenticationAndDbConf() throws Exception {
        // Windows authentication is switched on while db.user is null, and construction still
        // succeeds; compare missingRequiredSettingFailsConstruction, where a null user without it
        // fails.
        db.insert("Bazy", "Baz_Nazwa, Baz_dostep", "Firma", "NET:" + COMPANY);
        assertEquals(COMPANY, db.provider("use.windows.auth", "true", "db.user", null).getCompanies().get(0).getCompanyProgramId());
        // The stand-in keeps one database, so the name shows only in the SQL of a failing query.
        OptimaStandIn empty = new OptimaStandIn(false);
        // A blank db.conf falls back to the configuration database CDN_KNF_Konfiguracja, while "
        // Konf " is trimmed and bracket-quoted to [Konf] in the next query.
        String trace = ExceptionUtils.getStackTrace(assertThrows(Exception.class, () -> empty.provider("db.conf", " ").getCompanies()));
        assertTrue(trace.contains("[CDN_KNF_Konfiguracja].[CDN].[Bazy]"), trace);
        trace = ExceptionUtils.getStackTrace(assertThrows(Exception.class, () -> empty.provider("db.conf", " Konf ").readSourceVersion()));
        assertTrue(trace.contains("[Konf].[CDN].[KonfigCDN]"), trace);
    }

    @Test
    void readSourceVersion() throws Exception {
        // The version comes from the SYK_ID 3 row; the SYK_ID 1 row is present to show that it is
        // not read.
        db.insert("KonfigCDN", "SYK_ID, SYK_Wartosc", 1, "1.0", 3, "2017.1.3");
        assertJson("{version: '2017.1.3'}", db.provider().readSourceVersion());
    }

    @Test
    void getCompaniesListsActiveDatabases() throws Exception {
        // Shows three rules: double spaces in Baz_Nazwa become one underscore in shortName, only
        // the first database after "NET:" is used (CDN_X is dropped), and Beta, with
        // Baz_Nieaktywna 1, is left out.
        db.insert("Bazy", "Baz_Nazwa, Baz_dostep, Baz_Nieaktywna", "Firma  Alfa", "NET:CDN_Alfa,CDN_X", 0, "Beta", "NET:CDN_Beta", 1);
        assertJson("[{companyProgramId: 'CDN_Alfa', shortName: 'Firma_Alfa'}]", db.provider().getCompanies());
    }

    @Test
    void getCompany() throws Exception {
        db.insert("Bazy", "Baz_Nazwa, Baz_dostep", "Alfa", "NET:" + COMPANY);
        // Firma holds one value per Fir_Numer; 1149, 1150 and 1151 are joined into the street
        // "Lesna 1/2", 1156 and 1157 make the full name, and the phone under 1155 is trimmed.
        db.insert("Firma", "Fir_Numer, Fir_Wartosc", 1101, "1234563218", 1167, "PL1234563218", 1156, "Alfa", 1157, "Sp. z o.o.",
                1149, "Lesna", 1150, "1", 1151, "2", 1152, "Warszawa", 1153, "00-001", 1155, " 221234567 ");
        assertJson("{shortName: 'Alfa', fullname: 'Alfa Sp. z o.o.', vatNumber: '1234563218', street: 'Lesna 1/2', city: 'Warszawa',"
                + " postcode: '00-001', telephone: '221234567', email: null,"
                + " sourceCompanyProgramId: {companyId: null, companyProgramId: 'CDN_Firma'}}", db.provider().getCompany(COMPANY));
    }

    @Test
    void getProviderNameIsProfileOfConfiguredVersion() throws Exception {
        // provider() with no version gives the same profile name as a pre-2016 version, and a
        // version from 2016 on switches the profile.
        assertEquals("COMARCHOPTIMA_XML", db.provider().getProviderName(COMPANY));
        assertEquals("COMARCHOPTIMA_XML", db.providerOfVersion("2015.7.1").getProviderName(COMPANY));
        assertEquals("COMARCHOPTIMA_2016_XML", db.providerOfVersion("2016.0.0").getProviderName(COMPANY));
    }

    @Test
    void getProviderSupportOperation() throws Exception {
        // Every operation is supported except the two left out of the complement.
        assertEquals(EnumSet.complementOf(EnumSet.of(SYNCHRONIZED_DOCUMENTS_FROM_SALDEO, CATEGORY_PATTERN)),
                db.provider().getProviderSupportOperation().getOperations());
    }

    @Test
    void getContractorsWithCategoriesAndFirstBankAccount() throws Exception {
        // One timestamp for every row, so the expected lastUpdate is exactly millis(modified).
        Timestamp modified = daysAgo(3);
        // Contractor 7 refers to category 1 as its sale category and category 2 as its cost
        // category; the expected SALE_CATEGORY is SPRZEDAZ and COST_CATEGORY is PALIWO.
        db.insert("Kategorie", CATEGORY, 1, null, 1, "SPRZEDAZ", "S", 2, modified, 2, 5, 2, "KOSZTY", "PALIWO", 1, modified);
        // Contractor 8 has Knt_Nieaktywny 1 and is not expected in the result, which is why lastId
        // stays 7 although 8 is higher.
        db.insert("Kontrahenci", "Knt_KntId, Knt_Kod, Knt_Nazwa1, Knt_Nazwa2, Knt_Email, Knt_Nip, Knt_Ulica, Knt_NrDomu, Knt_NrLokalu,"
                + " Knt_Miasto, Knt_ImportRowId, Knt_Rodzaj_Dostawca, Knt_Finalny, Knt_PodatekVat, Knt_KatID, Knt_KatZakID, Knt_Nieaktywny,"
                + " Knt_TS_Mod", 7, "ALFA", "Alfa", "Sp. z o.o.", " a@alfa.pl ", "123-456-32-18", "Polna", "5", "3", "Krakow", "KNT-7",
                1, 1, 1, 1, 2, 0, modified, 8, "BETA", null, null, null, null, null, null, null, null, "KNT-8", 0, 0, 0, null, null, 1, modified);
        // Subject 7 of type 1 has accounts in the order 1 (blank number), 2 ("222", no
        // description) and 3 ("333"); only "222" is expected, named "Domyślny", so the blank one
        // is skipped and the first by SPl_LiczbaPorz is kept; the type 2 row belongs to another
        // subject.
        db.insert("SchematPlatnosci", "SPl_PodmiotId, SPl_PodmiotTyp, SPl_LiczbaPorz, SPL_Opis, SPL_RachunekNr0",
                7, 1, 1, "Pusty", " ", 7, 1, 3, "Trzeci", "333", 7, 1, 2, null, "222", 7, 2, 0, "Inny podmiot", "999");
        assertJson("{parameters: {lastUpdate: '" + millis(modified) + "', lastId: '7'}, hasMoreResults: false, contractors: [{"
                + "programId: 'KNT-7', username: 'ALFA', fullUsername: 'Alfa Sp. z o.o.', nip: '123-456-32-18', nipKraj: 'PL',"
                + " telNr: null, street: 'Polna 5/3', postalCode: null, town: 'Krakow', country: null,"
                + " customer: false, supplier: true, emails: ['a@alfa.pl'], bankAccounts: [{number: '222', name: 'Domyślny'}],"
                + " programParametersElement: {FINAL: '1', AREA: '0', VAT_PAYER: '1', SALE_CATEGORY: 'SPRZEDAZ', COST_CATEGORY: 'PALIWO'}}]}",
                db.provider().getContractors(COMPANY, parameters()));
        // Without a VAT-number prefix or a Polish NIP, the ISO code gives the country.
        db.execute("UPDATE CDN.Kontrahenci SET Knt_Nip = ?, Knt_KrajISO = ? WHERE Knt_KntId = ?", "094014201", "GR", 7);
        // The page string is the nipKraj values, lastId, lastUpdate and hasMoreResults, as built
        // by page(...).
        assertEquals("[GR] 7 " + millis(modified) + " false", page(db.provider().getContractors(COMPANY, parameters()), "contractors", "nipKraj"));
    }

    @Test
    void getArticlesWithForeignCode() throws Exception {
        // The newest change among the active articles, so it becomes the expected lastUpdate,
        // while article 1 is older.
        Timestamp modified = daysAgo(2);
        db.insert("Kontrahenci", "Knt_KntId, Knt_Kod, Knt_TS_Mod", 1, "ALFA", modified);
        // Article 3 is inactive, so lastId is expected as 2; article 1 points at contractor 1
        // through Twr_KntId, giving a foreign code with the contractor's Knt_Kod, and its name "
        // Papier " is expected trimmed.
        db.insert("Towary", "Twr_TwrId, Twr_Kod, Twr_Nazwa, Twr_JM, Twr_KodDostawcy, Twr_KntId, Twr_NieAktywny, Twr_TS_Mod",
                1, "PAPIER", " Papier ", "ryz", "A-4", 1, 0, daysAgo(5), 2, "USLUGA", "Usluga", "szt", "U-1", null, 0, modified,
                3, "STARY", "Stary", "szt", null, null, 1, daysAgo(1));
        String article = "pkwiu: null, forInvoices: false, forDocuments: true, programParameters: null, ";
        assertJson("{parameters: {lastUpdate: '" + millis(modified) + "', lastId: '2'}, hasMoreResults: false, articles: [{" + article
                + "programId: '1', code: 'PAPIER', name: 'Papier', unit: 'ryz', foreignCodes: [{contractorShortName: 'ALFA',"
                + " contractorArticleCode: 'A-4'}]}, {" + article + "programId: '2', code: 'USLUGA', name: 'Usluga', unit: 'szt',"
                + " foreignCodes: null}]}", db.provider().getArticles(COMPANY, parameters()));
    }

    @Test
    void getCategoriesGivesPurchaseLeavesOrAllWithSynchronizeAll() throws Exception {
        Timestamp modified = daysAgo(2), older = daysAgo(4);
        // Category 1 (KOSZTY) is the parent of category 2, and category 3 has Kat_Typ 2; by
        // default only the purchase leaf PALIWO comes back, with lastUpdate from its own older
        // timestamp.
        db.insert("Kategorie", CATEGORY + ", Kat_Opis, Kat_ImportRowId, Kat_Odliczenia, Kat_RodzajZakupu, Kat_PodzielOdliczenia,"
                + " Kat_PodzielOdliczeniaProcent, Kat_Nieaktywny", 1, null, 1, "KOSZTY", "K", 1, modified, "Koszty", "KAT-1", 1, 1, 0, null, 0,
                2, 1, 2, "KOSZTY", "PALIWO", 1, older, "Paliwo", "KAT-2", 1, 2, 1, 50, 0,
                3, null, 1, "SPRZEDAZ", "S", 2, modified, null, "KAT-3", 1, 0, 0, null, 0);
        // Category 2 splits its deduction at 50 percent, which yields PARTIAL with the percent,
        // while category 1 without a split yields YES in the second assertion; Kat_RodzajZakupu
        // becomes COST_TYPE_MANUAL.
        String paliwo = "{categoryProgramId: 'KAT-2', name: 'PALIWO', description: 'Paliwo',"
                + " programParameters: {COST_TYPE_MANUAL: '2', VAT_DEDUCTION_TYPE: 'PARTIAL', VAT_DEDUCTION_PERCENT: '50'}}";
        assertJson("{parameters: {lastUpdate: '" + millis(older) + "', lastId: '2'}, categories: [" + paliwo + "]}",
                db.provider().getCategories(COMPANY, parameters()));
        // With category.synchronizeAll set, the parent KOSZTY is added, moving lastUpdate to its
        // newer timestamp; the sale category is still left out and lastId stays 2.
        assertJson("{parameters: {lastUpdate: '" + millis(modified) + "', lastId: '2'}, categories: [" + paliwo + ", {categoryProgramId:"
                + " 'KAT-1', name: 'KOSZTY', description: 'Koszty', programParameters: {COST_TYPE_MANUAL: '1', VAT_DEDUCTION_TYPE: 'YES'}}]}",
                db.provider("category.synchronizeAll", "TRUE").getCategories(COMPANY, parameters()));
    }

    @Test
    void getPaymentMethodsUntilUnchanged() throws Exception {
        // FPL-3 is inactive and is not expected; the two active methods are expected in the order
        // przelew, then gotowka.
        db.insert("FormyPlatnosci", "FPl_ImportRowId, FPl_Nazwa, FPl_NieAktywny", "FPL-1", "gotowka", 0, "FPL-2", "przelew", 0,
                "FPL-3", "czek", 1);
        AbstractProvider provider = db.provider();
        var result = provider.getPaymentMethods(COMPANY, parameters());
        assertJson("[{paymentMethodProgramId: 'FPL-2', name: 'przelew', programParameters: null},"
                + " {paymentMethodProgramId: 'FPL-1', name: 'gotowka', programParameters: null}]", result.getPaymentMethods());
        // Feeding the first result back gives an empty list, because nothing changed after the
        // first call.
        assertEquals(List.of(), provider.getPaymentMethods(COMPANY, next(result)).getPaymentMethods());
    }

    @Test
    void getRegistersSuffixesSharedNames() throws Exception {
        // Groups 1 and 2 share the name VAT with types 1 and 2 and are renamed "VAT (Z)" and "VAT
        // (S)"; group 4 has Gru_Flaga 1 and group 5 type 3, and neither is expected;
        // REGISTER_PROGRAM_NAME keeps the unsuffixed name.
        db.insert("Grupy", "Gru_GruID, Gru_Nazwa, Gru_Typ, Gru_Flaga", 1, "VAT", 1, null, 2, "VAT", 2, 0, 3, "EKSPORT", 2, null,
                4, "STARY", 1, 1, 5, "INNY", 3, null);
        // Keys each register by its shown name and joins its program id with the JSON of its
        // programParameters, so one map compares all three.
        Map<String, String> registers = db.provider().getRegisters(COMPANY, parameters()).getRegisters().stream()
                .collect(Collectors.toMap(r -> r.getName(), r -> r.getRegisterProgramId() + json(r).get("programParameters")));
        assertEquals(Map.of("VAT (Z)", "1{\"REGISTER_PROGRAM_NAME\":\"VAT\"}", "VAT (S)", "2{\"REGISTER_PROGRAM_NAME\":\"VAT\"}",
                "EKSPORT", "3{\"REGISTER_PROGRAM_NAME\":\"EKSPORT\"}"), registers);
    }

    @Test
    void getDimensionsGivesCurrentEmployeesOnce() throws Exception {
        // P3 is archived in PracKod and Z1 has PRI_Typ 3, so only P1 and P2 are expected; P2 has
        // no surname, and its description is expected null rather than half a name.
        db.insert("Pracidx", "PRI_PriId, PRI_Kod, PRI_Imie1, PRI_Nazwisko, PRI_Typ", 1, "P1", "Jan", "Kowalski", 1,
                2, "P2", "Anna", null, 2, 3, "P3", "Ewa", "Stara", 1, 4, "Z1", "Piotr", "Zlecony", 3);
        db.insert("PracKod", "PRA_Kod, PRA_Archiwalny", "P1", 0, "P2", 0, "P3", 1, "Z1", 0);
        AbstractProvider provider = db.provider();
        // Called with null parameters, so the first page starts from nothing.
        ProviderParameters result = provider.getDimensions(COMPANY, null);
        assertJson("{parameters: {EmployeeDimensionLastId: '2'}, hasMoreResults: false, dimensions: [{code: 'Pracownik',"
                + " name: 'Pracownicy zsynchronizowani z programu Comarch Optima', additionalCode: 'EMPLOYEE', type: 'ENUM', values: ["
                + "{programId: '1', code: 'P1', additionalCode: 'P1', description: 'Jan Kowalski', isActive: true},"
                + "{programId: '2', code: 'P2', additionalCode: 'P2', description: null, isActive: true}]}]}", result);
        // The second call keeps EmployeeDimensionLastId at 2 and returns null dimensions, since no
        // employee above that id is left.
        assertJson("{parameters: {EmployeeDimensionLastId: '2'}, hasMoreResults: false, dimensions: null}",
                provider.getDimensions(COMPANY, next(result)));
    }

    @Test
    void getDocumentSyncsPeriodicallyGivesSaldeoDocumentsThenExtraRecords() throws Exception {
        // old lies 19 months back, beyond the 18-month lower bound that
        // DocumentSyncVAVStatementCallback binds when neither lastUpdate nor lastId is stored, so
        // VAV row 4 drops out.
        Timestamp old = Timestamp.valueOf(daysAgo(0).toLocalDateTime().minusMonths(19)), latest = daysAgo(2);
        db.insert("Kontrahenci", "Knt_KntId, Knt_Kod, Knt_ImportRowId, Knt_TS_Mod", 1, "ALFA", "KNT-1", old);
        db.insert("Kategorie", CATEGORY, 1, null, 1, "KOSZTY", "K", 1, old, 2, 1, 2, "KOSZTY", "PALIWO", 1, old);
        // KPR_Lp 5 with KPR_RokMies is expected to be rendered in the description as
        // Lp/month/year, and the decree as DeN_NrKsiegi/DeN_NrDziennika, giving "12/3".
        db.insert("ZapisyKPR", "KPR_KPRID, KPR_Lp, KPR_RokMies", 1, 5, 202401);
        db.insert("DekretyNag", "DeN_DeNId, DeN_NrKsiegi, DeN_Dziennik, DeN_NrDziennika", 1, "12", null, 3);
        db.insert("VatNag", "VaN_VaNID, VaN_Lp, VaN_RokMies", 1, 7, 202402);
        // Row 3 has a different VAV_DeAKod and is not expected; row 1 links a ledger entry and a
        // decree and is expected BOOKED, while row 2 links only a VAT entry and is expected
        // INTRODUCED with "brak kategorii" for its missing category.
        db.insert("VATAtrybutyView", "VAV_VAVID, VAV_DeAKod, VAV_DAtWartoscTxt, VAV_IdentKsieg, VAV_ImportRowId, VAV_Dokument,"
                + " VAV_Rejestr, VAV_PodID, VAV_KatID, VAV_KpRID, VAV_DekID, VAV_VaNID, VAV_TS_Mod",
                1, "SALDEO", "S-1", "KPR/5", "VAV-1", "FV 1", "ZAKUP", 1, 2, 1, 1, null, daysAgo(3),
                2, "SALDEO", "S-2", null, "VAV-2", "FV 2", "ZAKUP", null, null, null, null, 1, latest,
                3, "INNE", "S-3", null, "VAV-3", "FV 3", "ZAKUP", 1, 1, null, null, null, daysAgo(2),
                4, "SALDEO", "S-4", null, "VAV-4", "FV 4", "ZAKUP", 1, 1, null, null, null, old);
        db.insert("DokDefinicje", "DDf_DDfID, DDf_Symbol, DDf_Nazwa", 1, "FZ", "Faktura zakupu");
        // EDN-1 is expected, and its EDN_TS_Mod old becomes EDNlastUpdate; EDN-2, whose
        // EDN_NumerObcy is blank, and EDN-3 are not expected in the result.
        db.insert("EwidDodNag", "EDN_EDNID, EDN_ImportRowId, EDN_PodID, EDN_DDfId, EDN_Rejestr, EDN_DataOpe, EDN_NumerObcy,"
                + " EDN_Kategoria, EDN_NumerPelny, EDN_TS_Zal, EDN_TS_Mod",
                1, "EDN-1", 1, 1, "KOSZTY", day("2024-03-15"), "R 4", "PALIWO", "FZ/1", daysAgo(1), old,
                2, "EDN-2", 1, 1, "KOSZTY", null, "  ", "PALIWO", "FZ/2", daysAgo(1), daysAgo(1),
                3, "EDN-3", 1, 1, "KOSZTY", null, "R 5", "PALIWO", "FZ/3", old, old);
        var result = db.provider().getDocumentSyncsPeriodically(COMPANY, parameters());
        assertJson("[{saldeoId: 'S-1', contractorProgramId: 'KNT-1', documentNumber: 'FV 1', guid: 'VAV-1', description:"
                + " 'PALIWO, KPiR: 5/01/2024, Dekr.: 12/3', numberingType: 'ZAKUP', accountDocumentNumber: 'KPR/5', issueDate: null,"
                + " documentStatus: 'BOOKED'}, {saldeoId: 'S-2', contractorProgramId: null, documentNumber: 'FV 2', guid: 'VAV-2',"
                + " description: 'brak kategorii, VAT: 7/02/2024', numberingType: 'ZAKUP', accountDocumentNumber: null, issueDate: null,"
                + " documentStatus: 'INTRODUCED'}, {saldeoId: null, contractorProgramId: 'KNT-1', documentNumber: 'R 4', guid: 'EDN-1',"
                + " description: 'PALIWO,FZ-Faktura zakupu', numberingType: 'KOSZTY', accountDocumentNumber: 'FZ/1', issueDate: "
                + day("2024-03-15").getTime() + ", documentStatus: null}]", result.getDocumentSyncs());
        // The state of each source is kept under its own prefixed keys; the two md5 values are
        // copied from the result because the test does not derive them.
        assertEquals(Map.of("VAVlastId", "2", "VAVlastUpdate", millis(latest), "EDNlastId", "1", "EDNlastUpdate", millis(old),
                "VAVmd5Last", result.get("VAVmd5Last"), "EDNmd5Last", result.get("EDNmd5Last")), result.getParameters());
        assertEquals("false", json(result).get("hasMoreResults").asText());
        // A database name with a space yields the same result, since quoteDatabaseName wraps it as
        // [CDN Firma] before it enters the SQL.
        assertEquals(json(result), json(db.provider().getDocumentSyncsPeriodically("CDN Firma", parameters())));
    }

    @Test
    void documentExportOperationsDependOnProfile() throws Exception {
        AbstractProvider optima = db.providerOfVersion("2015.7.1");
        // The operations object lists PRE_EXPORT_DOCUMENT first, while the supported list below
        // gives EXPORT_DOCUMENT first.
        assertJson("{operations: ['PRE_EXPORT_DOCUMENT', 'EXPORT_DOCUMENT']}", optima.getDocumentExportOperation());
        assertEquals(List.of("EXPORT_DOCUMENT", "PRE_EXPORT_DOCUMENT"), optima.getDocumentExportSupportedOperation());
        // A newer profile exchanges PRE_EXPORT_DOCUMENT for SETTLEMENT_DOCUMENT.
        assertEquals(List.of("EXPORT_DOCUMENT", "SETTLEMENT_DOCUMENT"), db.providerOfVersion("2017.1.3").getDocumentExportSupportedOperation());
    }

    @Test
    void getDocumentExportOfOptimaProfileGivesSettledRecentBankRecords() throws Exception {
        db.insert("Bazy", "Baz_Nazwa, Baz_dostep", "Firma", "NET:" + COMPANY);
        // BZP-2 is not settled and BZP-3 was changed 70 days ago; only BZP-1, settled and changed
        // 10 days ago, is expected.
        db.insert("BnkZapisy", "BZp_ImportRowId, BZp_Opis, BZp_Rozliczono, BZp_TS_Mod", "BZP-1", "Zaplata 1", 1, daysAgo(10),
                "BZP-2", "Zaplata 2", 0, daysAgo(10), "BZP-3", "Zaplata 3", 1, daysAgo(70));
        assertJson("[{parameters: {importRowId: 'BZP-1', description: 'Zaplata 1'}}]", db.providerOfVersion("2015.7.1").getDocumentExport(COMPANY));
    }

    @Test
    void getDocumentExportOf2016ProfileGivesTheReportAsJson() throws Exception {
        insertBankReports();
        AbstractProvider provider = db.providerOfVersion("2016.0.1");
        List<DocumentExport> exports = provider.getDocumentExport(COMPANY);
        assertEquals(1, exports.size());
        // With the 2016 profile the export is one record whose only parameter is the settlement
        // report, equal to what getSettlementExport gives.
        assertEquals(Set.of("OptimaRaportResult"), exports.get(0).getParameters().keySet());
        assertEquals(json(provider.getSettlementExport(COMPANY)).get("parameters"), json(exports.get(0)).get("parameters"));
    }

    @Test
    void getSettlementExportGivesReportsDefinitionsRegistersAndNumbersAsJson() throws Exception {
        insertBankReports();
        // Only the BNK report is expected, because the KAS register is inactive; XX is an inactive
        // definition and is not listed, and orderNumber per report and register is the highest
        // BZp_NumerNr, 2 for BNK and 5 for KAS.
        assertJson("{settlements: [{importRowId: 'BRP-1', fullNumber: 'RB/1/BNK', raportNumber: 1, raportSymbol: 'RB', openingDate: "
                + day("2024-03-01").getTime() + ", closingDate: null, registerAcronym: null, registerSymbol: 'BNK',"
                + " transactionNumberString: 'BW/@numer/BNK', nextTransactionNumber: 2}], documentDefinitions: [{symbol: 'RB',"
                + " numbering: 'RB/@numer', direction: 1}, {symbol: 'BW', numbering: 'BW/@numer', direction: -1}],"
                + " bankRegisters: [{acronym: 'BANK', bankNumber: '111', symbol: 'BNK'}], raportRegisterNumbers:"
                + " [{raport: 'RB', register: 'BNK', orderNumber: 2}, {raport: 'RB', register: 'KAS', orderNumber: 5}]}",
                json(db.provider().getSettlementExport(COMPANY)).get("parameters").get("OptimaRaportResult").asText());
        // Records of another definition with the same numbering string: the highest number of them all.
        db.insert("BnkZapisy", "BZp_BRpID, BZp_DDfID, BZp_NumerString, BZp_NumerNr, BZp_TS_Mod", 2, 1, "BW/@numer/BNK", 3, daysAgo(1));
        // After the new record numbered 3, nextTransactionNumber follows it to 3, although the
        // record sits in report 2 under definition 1.
        String report = json(db.provider().getSettlementExport(COMPANY)).get("parameters").get("OptimaRaportResult").asText();
        assertEquals(3, MAPPER.readTree(report).get("settlements").get(0).get("nextTransactionNumber").asInt());
    }

    @Test
    void checkPossibilitySynchronizeForOperationProbesTheTables() throws Exception {
        Set<ProviderOperation> operations = db.provider().getProviderSupportOperation().getOperations();
        // Starts from every supported operation mapped to true; a HashMap from toMap, so it can be
        // changed below.
        Map<ProviderOperation, Boolean> expected = operations.stream().collect(Collectors.toMap(o -> o, o -> true));
        assertEquals(expected, db.provider().checkPossibilitySynchronizeForOperation(COMPANY, operations));
        // A database name with a space is quoted.
        assertEquals(expected, db.provider().checkPossibilitySynchronizeForOperation("CDN Firma", operations));
        // Removing EwidDodNag should turn off document sync alone, and every other operation stays
        // true.
        db.execute("DROP TABLE CDN.EwidDodNag");
        expected.put(SYNCHRONIZED_DOCUMENT_SYNC, false);
        assertEquals(expected, db.provider().checkPossibilitySynchronizeForOperation(COMPANY, operations));
    }

    /**
     * Bank register BNK with a report of two records; inactive register KAS with a report of one.
     */
    private void insertBankReports() throws Exception {
        // Definition 3 (XX) has DDf_Nieaktywna 1; DDf_KierunekOrg gives the direction 1 or -1.
        db.insert("DokDefinicje", "DDf_DDfID, DDf_Symbol, DDf_Numeracja, DDf_KierunekOrg, DDf_Nieaktywna", 1, "RB", "RB/@numer", 1, 0,
                2, "BW", "BW/@numer", -1, 0, 3, "XX", "XX/@numer", 1, 1);
        db.insert("BnkRachunki", "BRa_BRaID, BRa_Akronim, BRa_Symbol, BRa_RachunekNr, BRa_Nieaktywny", 1, "BANK", "BNK", "111", 0,
                2, "KASA", "KAS", null, 1);
        // Report 1 belongs to the active BNK register and report 2 to the inactive KAS register.
        db.insert("BnkRaporty", "BRp_BRpID, BRp_BRaID, BRp_DDfID, BRp_ImportRowId, BRp_NumerPelny, BRp_NumerNr, BRp_DataDok",
                1, 1, 1, "BRP-1", "RB/1/BNK", 1, day("2024-03-01"), 2, 2, 1, "BRP-2", "RB/1/KAS", 1, null);
        // Two BNK records numbered 1 and 2 and one KAS record numbered 5, all under the BW
        // definition.
        db.insert("BnkZapisy", "BZp_BRpID, BZp_DDfID, BZp_ImportRowId, BZp_NumerString, BZp_NumerNr, BZp_TS_Mod",
                1, 2, "BZP-1", "BW/@numer/BNK", 1, daysAgo(1), 1, 2, "BZP-2", "BW/@numer/BNK", 2, daysAgo(1),
                2, 2, "BZP-3", "BW/@numer/KAS", 5, daysAgo(1));
    }

    // The rules: paging, the order of document states, the contractor type filter, error paths.

    @Test
    void contractorPagesGoByLastIdOrLaterChangeAndTellWhetherMoreRemain() throws Exception {
        // Distinct timestamps per row, so each page's lastUpdate shows which row was its latest.
        Timestamp first = daysAgo(5), second = daysAgo(4), third = daysAgo(3), changed = daysAgo(1);
        db.insert("Kontrahenci", "Knt_KntId, Knt_Kod, Knt_TS_Mod", 1, "A", first, 2, "B", second, 3, "C", third);
        // A fetch size of 2 for three rows forces a second page.
        AbstractProvider provider = db.provider("SYNCHRONIZED_CONTRACTORS.FETCH_SIZE", "2");
        ProviderParameters result = provider.getContractors(COMPANY, parameters());
        // The first page stops at B with hasMoreResults true, and lastUpdate is the newest
        // timestamp of the page, that of B.
        assertEquals("[A, B] 2 " + millis(second) + " true", page(result, "contractors", "username"));
        result = provider.getContractors(COMPANY, next(result));
        assertEquals("[C] 3 " + millis(third) + " false", page(result, "contractors", "username"));
        // A contractor changed since comes again, though below lastId; lastId does not go back.
        db.execute("UPDATE CDN.Kontrahenci SET Knt_TS_Mod = ? WHERE Knt_KntId = ?", changed, 1);
        result = provider.getContractors(COMPANY, next(result));
        // Contractor 1 comes back through the OR on the timestamp, lastUpdate moves to changed,
        // and lastId stays 3, the highest seen so far.
        assertEquals("[A] 3 " + millis(changed) + " false", page(result, "contractors", "username"));
    }

    @Test
    void articleAndCategoryPagesGoByLastIdOrLaterChange() throws Exception {
        Timestamp older = daysAgo(5), old = daysAgo(4), changed = daysAgo(1);
        db.insert("Towary", "Twr_TwrId, Twr_Kod, Twr_TS_Mod", 1, "T1", older, 2, "T2", old);
        db.insert("Kategorie", CATEGORY, 1, null, 1, "KOSZTY", "K", 1, older, 2, 1, 2, "KOSZTY", "PALIWO", 1, old,
                3, null, 1, "BIURO", "B", 1, old);
        // A fetch size of 1 splits the two articles into two pages.
        AbstractProvider provider = db.provider("SYNCHRONIZED_ARTICLES.FETCH_SIZE", "1");
        ProviderParameters result = provider.getArticles(COMPANY, parameters());
        assertEquals("[T1] 1 " + millis(older) + " true", page(result, "articles", "code"));
        result = provider.getArticles(COMPANY, next(result));
        assertEquals("[T2] 2 " + millis(old) + " false", page(result, "articles", "code"));

        // Leaf categories: the parent of an active child is left out.
        result = provider.getCategories(COMPANY, parameters());
        // KOSZTY is the parent of active PALIWO and is left out; the category result always prints
        // hasMoreResults as null.
        assertEquals("[BIURO, PALIWO] 3 " + millis(old) + " null", page(result, "categories", "name"));
        result = provider.getCategories(COMPANY, next(result));
        // Nothing above lastId 3 or after lastUpdate is left, so the list is empty while the keys
        // are kept.
        assertEquals("[] 3 " + millis(old) + " null", page(result, "categories", "name"));
        db.execute("UPDATE CDN.Kategorie SET Kat_TS_Mod = ? WHERE Kat_KatID IN (?, ?)", changed, 1, 2);
        result = provider.getCategories(COMPANY, next(result));
        // Both rows changed, but KOSZTY is still a parent, so only PALIWO is expected.
        assertEquals("[PALIWO] 3 " + millis(changed) + " null", page(result, "categories", "name"));
    }

    @Test
    void saldeoDocumentBacklogHoldsExtraRecordsBack() throws Exception {
        db.insert("VATAtrybutyView", "VAV_VAVID, VAV_DeAKod, VAV_ImportRowId, VAV_TS_Mod", 1, "SALDEO", "VAV-1", daysAgo(4),
                2, "SALDEO", "VAV-2", daysAgo(3), 3, "SALDEO", "VAV-3", daysAgo(2));
        db.insert("EwidDodNag", "EDN_EDNID, EDN_ImportRowId, EDN_NumerObcy, EDN_TS_Mod", 1, "EDN-1", "R 1", daysAgo(2),
                2, "EDN-2", "R 2", daysAgo(1));
        // Two documents per page; with no stored parameters the first call relies on the 18-month
        // bound of the VAV filter.
        AbstractProvider provider = db.provider("SYNCHRONIZED_DOCUMENT_SYNC.FETCH_SIZE", "2");
        ProviderParameters result = provider.getDocumentSyncsPeriodically(COMPANY, parameters());
        assertEquals("[VAV-1, VAV-2] null null true", page(result, "documentSyncs", "guid"));
        // While the first source fills the page, no EDN keys are written at all.
        assertTrue(result.getParameters().keySet().stream().allMatch(key -> key.startsWith("VAV")), result.toString());
        // The one document left from SALDEO leaves one place for an extra record.
        result = provider.getDocumentSyncsPeriodically(COMPANY, next(result));
        // VAV-3 takes one of the two places and EDN-1 takes the other, so lastId is 3 for VAV and
        // 1 for EDN.
        assertEquals("[VAV-3, EDN-1] null null true", page(result, "documentSyncs", "guid"));
        assertEquals("3 1", result.get("VAVlastId") + " " + result.get("EDNlastId"));
        // A backlog hands the extra records' keys back as they came; a full page leaves no place.
        Timestamp added = daysAgo(1);
        db.insert("VATAtrybutyView", "VAV_VAVID, VAV_DeAKod, VAV_ImportRowId, VAV_TS_Mod", 4, "SALDEO", "VAV-4", added,
                5, "SALDEO", "VAV-5", added, 6, "SALDEO", "VAV-6", added, 7, "SALDEO", "VAV-7", added);
        // Two more calls: the first takes VAV-4 and VAV-5, the second VAV-6 and VAV-7; both pages
        // are full, so EDN-2 gets no place and EDNlastId stays 1.
        result = provider.getDocumentSyncsPeriodically(COMPANY, next(provider.getDocumentSyncsPeriodically(COMPANY, next(result))));
        assertEquals("[VAV-6, VAV-7] null null true", page(result, "documentSyncs", "guid"));
        assertEquals("7 1", result.get("VAVlastId") + " " + result.get("EDNlastId"));
    }

    @Test
    void contractorTypesLimitListAndCount() throws Exception {
        Timestamp modified = daysAgo(1);
        db.insert("Kontrahenci", "Knt_KntId, Knt_Kod, Knt_Rodzaj_Dostawca, Knt_Rodzaj_Odbiorca, Knt_TS_Mod",
                1, "DOSTAWCA", 1, 0, modified, 2, "ODBIORCA", 0, 1, modified, 3, "OBA", 1, 1, modified);
        // Only suppliers with a fetch size of 1, starting after id 1: DOSTAWCA is at lastId and
        // ODBIORCA is not a supplier.
        ProviderParameters result = db.provider("SYNCHRONIZED_CONTRACTORS.TYPES", "SUPPLIER", "SYNCHRONIZED_CONTRACTORS.FETCH_SIZE", "1")
                .getContractors(COMPANY, parameters("lastId", "1"));
        // hasMoreResults is false although ODBIORCA has a higher id, so the check for more rows
        // applies the same type filter.
        assertEquals("[OBA] 3 " + millis(modified) + " false", page(result, "contractors", "username"));
    }

    @Test
    void missingRequiredSettingFailsConstruction() throws Exception {
        // Without Windows authentication a null db.user is rejected at construction, and the
        // message names the null user.
        assertTrue(assertThrows(ProviderInitializationException.class, () -> db.provider("db.user", null)).getMessage().contains("user: null"));
        // Even with Windows authentication a null connection URL fails construction.
        assertThrows(ProviderInitializationException.class, () -> db.provider("use.windows.auth", "true", "db.connection.url", null));
    }

    @Test
    void unknownCompanyFailsGetCompany() throws Exception {
        db.insert("Bazy", "Baz_Nazwa, Baz_dostep", "Firma", "NET:" + COMPANY);
        ProviderOperationException e = assertThrows(ProviderOperationException.class, () -> db.provider().getCompany("CDN_Inna"));
        // The wrapped cause carries the company id that was asked for.
        assertEquals("The company with id CDN_Inna not exist", e.getCause().getMessage());
    }

    @Test
    void failedQueryBecomesProviderOperationException() throws Exception {
        // With false, queries against this OptimaStandIn fail, as each assertion below expects.
        AbstractProvider provider = new OptimaStandIn(false).provider();
        ProviderOperationException e = assertThrows(ProviderOperationException.class, () -> provider.getContractors(COMPANY, parameters()));
        // Compares the exact class, so a subclass of ProviderOperationException would not pass.
        assertEquals(ProviderOperationException.class, e.getClass());
        assertInstanceOf(OptimaProviderException.class, e.getCause());
        assertEquals("Wystąpił błąd podczas odczytu danych z programu.", e.getDisplayMessage());
        e = assertThrows(ProviderOperationException.class, () -> provider.getCategories(COMPANY, parameters()));
        assertEquals("Unable to synchronized categories", e.getMessage());
        // A failing version read is wrapped in VersionUnavailableException instead.
        assertInstanceOf(OptimaProviderException.class, assertThrows(VersionUnavailableException.class, provider::readSourceVersion).getCause());
        // The profile query failed too, so the default profile was taken.
        assertEquals("COMARCHOPTIMA_XML", provider.getProviderName(COMPANY));
    }

    /**
     * The field of each element of the result's list, then lastId, lastUpdate and hasMoreResults.
     */
    private static String page(ProviderParameters result, String list, String field) {
        // Collects the asked field of each list element as text, so null fields print as "null".
        List<String> values = new ArrayList<>();
        json(result).get(list).forEach(element -> values.add(element.get(field).asText()));
        // lastId and lastUpdate come from the plain keys, which is why document pages, whose keys
        // are prefixed, show "null null".
        return values + " " + result.getLastId() + " " + result.getLastUpdate() + " " + json(result).get("hasMoreResults");
    }

    /**
     * Takes keys and values in pairs; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key, and no arguments give empty parameters.
     */
    static ProviderParameters parameters(String... keysAndValues) {
        Map<String, String> parameters = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            parameters.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return ProviderParameters.newInstance(parameters);
    }

    /**
     * The parameters of a result as the host hands them to the next call.
     */
    static ProviderParameters next(ProviderParameters result) {
        // Copies the map so that the next call works on its own map and never changes the earlier
        // result.
        return ProviderParameters.newInstance(new HashMap<>(result.getParameters()));
    }

    static Timestamp daysAgo(int days) {
        // Drops the sub-second part so that a timestamp read back from the database and
        // millis(...) of the one written stay equal.
        return Timestamp.valueOf(LocalDateTime.now().minusDays(days).withNano(0));
    }

    static Timestamp day(String date) {
        // Local midnight of the given day, in the "yyyy-mm-dd" form that Timestamp.valueOf needs.
        return Timestamp.valueOf(date + " 00:00:00");
    }

    static String millis(Timestamp timestamp) {
        // Epoch milliseconds as text, the form in which lastUpdate is stored and later read back
        // with Long.parseLong.
        return String.valueOf(timestamp.getTime());
    }

    static JsonNode json(Object value) {
        // Converts through MAPPER, so only fields count and getters are ignored.
        return MAPPER.valueToTree(value);
    }

    /**
     * Compares the value's fields, or the JSON text it is, with the JSON (members in any order).
     */
    static void assertJson(String expected, Object actual) throws Exception {
        // A String actual is parsed as JSON text, and any other value is converted by fields;
        // JsonNode equality ignores the order of object members but not of array elements.
        assertEquals(MAPPER.readTree(expected), actual instanceof String ? MAPPER.readTree((String) actual) : json(actual));
    }
}
