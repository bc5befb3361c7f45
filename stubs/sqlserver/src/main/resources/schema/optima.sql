-- The ERP's tables as the Optima provider (002_optima) reads them: only the tables and columns its
-- SQL uses, with SQL Server types. All of them are in schema CDN: the configuration database
-- (db.conf) holds Bazy and KonfigCDN, every company database the others. On the SQL Server
-- stand-in all databases share one database, so this one script makes both.
-- VATAtrybutyView is a view in the ERP; the provider only reads it, so here it is a table with the
-- view's columns, which lets a test or a sample script insert its rows.
CREATE SCHEMA CDN;

-- Configuration database: the company databases (Baz_dostep 'NET:<database>[,...]') and the
-- configuration values (SYK_ID 3 is the ERP's version, e.g. '2017.1.3').
CREATE TABLE CDN.Bazy (
    Baz_Nazwa VARCHAR(100) NOT NULL,
    Baz_dostep VARCHAR(255) NOT NULL,
    Baz_Opis VARCHAR(255) NULL,
    Baz_Nieaktywna INT NOT NULL DEFAULT 0
);

CREATE TABLE CDN.KonfigCDN (
    SYK_ID INT NOT NULL PRIMARY KEY,
    SYK_Wartosc VARCHAR(255) NULL
);

-- Company database.
-- The company's own data, one value per Fir_Numer (1101 NIP, 1156-1157 name, 1149-1151 street,
-- 1152 city, 1153 postcode, 1155 phone, 1167 EU VAT number).
CREATE TABLE CDN.Firma (
    Fir_Numer INT NOT NULL PRIMARY KEY,
    Fir_Wartosc VARCHAR(255) NULL
);

CREATE TABLE CDN.Kontrahenci (
    Knt_KntId INT NOT NULL PRIMARY KEY,
    Knt_Kod VARCHAR(50) NOT NULL,
    Knt_Nazwa1 VARCHAR(100) NULL,
    Knt_Nazwa2 VARCHAR(100) NULL,
    Knt_Nazwa3 VARCHAR(100) NULL,
    Knt_Email VARCHAR(255) NULL,
    Knt_Nip VARCHAR(20) NULL,
    Knt_NipKraj VARCHAR(10) NULL,
    Knt_KrajISO VARCHAR(2) NULL,
    Knt_Telefon1 VARCHAR(50) NULL,
    Knt_Ulica VARCHAR(100) NULL,
    Knt_NrDomu VARCHAR(20) NULL,
    Knt_NrLokalu VARCHAR(20) NULL,
    Knt_Miasto VARCHAR(50) NULL,
    Knt_KodPocztowy VARCHAR(20) NULL,
    Knt_Kraj VARCHAR(50) NULL,
    Knt_ImportRowId VARCHAR(50) NULL,
    Knt_Rodzaj_Dostawca BIT NOT NULL DEFAULT 0,
    Knt_Rodzaj_Odbiorca BIT NOT NULL DEFAULT 0,
    Knt_Finalny INT NOT NULL DEFAULT 0,
    Knt_Export INT NOT NULL DEFAULT 0,
    Knt_PodatekVat INT NOT NULL DEFAULT 0,
    Knt_KatID INT NULL,
    Knt_KatZakID INT NULL,
    Knt_Nieaktywny INT NOT NULL DEFAULT 0,
    Knt_TS_Mod DATETIME NOT NULL
);

-- Bank accounts of contractors (SPl_PodmiotTyp 1, SPl_PodmiotId = Knt_KntId).
CREATE TABLE CDN.SchematPlatnosci (
    SPl_PodmiotId INT NOT NULL,
    SPl_PodmiotTyp INT NOT NULL,
    SPl_LiczbaPorz INT NOT NULL,
    SPL_Opis VARCHAR(100) NULL,
    SPL_RachunekNr0 VARCHAR(50) NULL
);

CREATE TABLE CDN.Towary (
    Twr_TwrId INT NOT NULL PRIMARY KEY,
    Twr_Kod VARCHAR(50) NOT NULL,
    Twr_Nazwa VARCHAR(255) NULL,
    Twr_JM VARCHAR(20) NULL,
    Twr_KodDostawcy VARCHAR(50) NULL,
    Twr_KntId INT NULL,
    Twr_NieAktywny INT NOT NULL DEFAULT 0,
    Twr_TS_Mod DATETIME NOT NULL
);

-- Categories: Kat_Poziom 1 is a top-level (general) one, Kat_Typ 1 a purchase one.
CREATE TABLE CDN.Kategorie (
    Kat_KatID INT NOT NULL PRIMARY KEY,
    Kat_ParentID INT NULL,
    Kat_Poziom INT NOT NULL,
    Kat_KodOgolny VARCHAR(50) NULL,
    Kat_KodSzczegol VARCHAR(50) NULL,
    Kat_Opis VARCHAR(255) NULL,
    Kat_ImportRowId VARCHAR(50) NULL,
    Kat_Typ INT NOT NULL,
    Kat_Odliczenia INT NOT NULL DEFAULT 0,
    Kat_RodzajZakupu INT NOT NULL DEFAULT 0,
    Kat_PodzielOdliczenia BIT NOT NULL DEFAULT 0,
    Kat_PodzielOdliczeniaProcent DECIMAL(5, 2) NULL,
    Kat_Nieaktywny INT NOT NULL DEFAULT 0,
    Kat_TS_Mod DATETIME NOT NULL
);

CREATE TABLE CDN.FormyPlatnosci (
    FPl_ImportRowId VARCHAR(50) NULL,
    FPl_Nazwa VARCHAR(100) NOT NULL,
    FPl_NieAktywny INT NOT NULL DEFAULT 0
);

-- VAT register groups: Gru_Typ 1 purchase, 2 sales.
CREATE TABLE CDN.Grupy (
    Gru_GruID INT NOT NULL PRIMARY KEY,
    Gru_Nazwa VARCHAR(100) NOT NULL,
    Gru_Typ INT NOT NULL,
    Gru_Flaga INT NULL
);

-- Employees: PRI_Kod joins PracKod.PRA_Kod.
CREATE TABLE CDN.Pracidx (
    PRI_PriId INT NOT NULL PRIMARY KEY,
    PRI_Kod VARCHAR(50) NOT NULL,
    PRI_Imie1 VARCHAR(50) NULL,
    PRI_Nazwisko VARCHAR(100) NULL,
    PRI_Typ INT NOT NULL
);

CREATE TABLE CDN.PracKod (
    PRA_Kod VARCHAR(50) NOT NULL,
    PRA_Archiwalny INT NOT NULL DEFAULT 0
);

-- Documents sent from SALDEO (VAV_DeAKod 'SALDEO'), booked once one of VAV_KpRID, VAV_RycID,
-- VAV_DekID is set; KPR_RokMies and VaN_RokMies are YYYYMM.
CREATE TABLE CDN.VATAtrybutyView (
    VAV_VAVID INT NOT NULL PRIMARY KEY,
    VAV_DeAKod VARCHAR(50) NULL,
    VAV_DAtWartoscTxt VARCHAR(255) NULL,
    VAV_IdentKsieg VARCHAR(100) NULL,
    VAV_Typ INT NULL,
    VAV_Rejestr VARCHAR(50) NULL,
    VAV_ImportRowId VARCHAR(50) NULL,
    VAV_Dokument VARCHAR(100) NULL,
    VAV_PodID INT NULL,
    VAV_KatID INT NULL,
    VAV_KpRID INT NULL,
    VAV_RycID INT NULL,
    VAV_DekID INT NULL,
    VAV_VaNID INT NULL,
    VAV_TS_Mod DATETIME NOT NULL
);

CREATE TABLE CDN.ZapisyKPR (
    KPR_KPRID INT NOT NULL PRIMARY KEY,
    KPR_Lp INT NULL,
    KPR_RokMies INT NULL
);

CREATE TABLE CDN.VatNag (
    VaN_VaNID INT NOT NULL PRIMARY KEY,
    VaN_Lp INT NULL,
    VaN_RokMies INT NULL
);

CREATE TABLE CDN.DekretyNag (
    DeN_DeNId INT NOT NULL PRIMARY KEY,
    DeN_NrKsiegi VARCHAR(50) NULL,
    DeN_Dziennik VARCHAR(50) NULL,
    DeN_NrDziennika INT NULL
);

-- Extra records; EDN_NumerObcy is the document's own number.
CREATE TABLE CDN.EwidDodNag (
    EDN_EDNID INT NOT NULL PRIMARY KEY,
    EDN_ImportRowId VARCHAR(50) NULL,
    EDN_PodID INT NULL,
    EDN_DDfId INT NULL,
    EDN_Rejestr VARCHAR(50) NULL,
    EDN_DataOpe DATETIME NULL,
    EDN_NumerObcy VARCHAR(100) NULL,
    EDN_Kategoria VARCHAR(50) NULL,
    EDN_NumerPelny VARCHAR(100) NULL,
    EDN_TS_Zal DATETIME NULL,
    EDN_TS_Mod DATETIME NOT NULL
);

CREATE TABLE CDN.DokDefinicje (
    DDf_DDfID INT NOT NULL PRIMARY KEY,
    DDf_Symbol VARCHAR(20) NOT NULL,
    DDf_Nazwa VARCHAR(100) NULL,
    DDf_Numeracja VARCHAR(100) NULL,
    DDf_KierunekOrg INT NULL,
    DDf_Nieaktywna INT NOT NULL DEFAULT 0
);

-- Bank and cash registers, their reports and the reports' records (BZp_Rozliczono 1: settled).
CREATE TABLE CDN.BnkRachunki (
    BRa_BRaID INT NOT NULL PRIMARY KEY,
    BRa_Akronim VARCHAR(50) NOT NULL,
    BRa_Symbol VARCHAR(20) NULL,
    BRa_RachunekNr VARCHAR(50) NULL,
    BRa_Nieaktywny INT NOT NULL DEFAULT 0
);

CREATE TABLE CDN.BnkRaporty (
    BRp_BRpID INT NOT NULL PRIMARY KEY,
    BRp_BRaID INT NOT NULL,
    BRp_DDfID INT NULL,
    BRp_ImportRowId VARCHAR(50) NULL,
    BRp_NumerPelny VARCHAR(100) NULL,
    BRp_NumerNr INT NULL,
    BRp_DataDok DATETIME NULL,
    BRp_DataZam DATETIME NULL
);

CREATE TABLE CDN.BnkZapisy (
    BZp_BRpID INT NULL,
    BZp_DDfID INT NULL,
    BZp_ImportRowId VARCHAR(50) NULL,
    BZp_Opis VARCHAR(255) NULL,
    BZp_NumerString VARCHAR(100) NULL,
    BZp_NumerNr INT NULL,
    BZp_Rozliczono INT NOT NULL DEFAULT 0,
    BZp_TS_Mod DATETIME NOT NULL
);
