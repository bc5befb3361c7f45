-- The XL ERP's company-database schema as far as the xl provider (003_xl) reads it: schema CDN
-- with only the tables and columns its SQL uses, in SQL Server types. It is the ERP's schema, not
-- this project's; it stands in for a company database. Times: *_CzasModyfikacji and Knt_LastModL
-- are whole seconds since 1990-01-01 00:00:00, *_AktywnyOd/*_AktywnyDo days since 1800-12-28
-- (NULL or 0: no limit). On the stand-in, also list the company database in sys.databases, e.g.
-- INSERT INTO sys.databases(name) VALUES ('XL_FIRMA'); and add a CDN.SystemCDN row with
-- SYS_ID = 2001 (its SYS_Wartosc not null) so that discovery finds it.
CREATE SCHEMA CDN;

-- SYS_ID 2001: any value admits the database; SYS_ID 3: the ERP's version text, e.g. '2024.1'.
CREATE TABLE CDN.SystemCDN (
	SYS_ID INT NOT NULL,
	SYS_Wartosc VARCHAR(255) NULL
);

CREATE TABLE CDN.Firma (
	Frm_GIDNumer INT NOT NULL PRIMARY KEY,
	Frm_GIDFirma INT NOT NULL,
	Frm_Nazwa1 VARCHAR(50) NULL,
	Frm_Nazwa2 VARCHAR(50) NULL,
	Frm_Nazwa3 VARCHAR(50) NULL,
	Frm_Nazwa4 VARCHAR(50) NULL,
	Frm_Ulica VARCHAR(50) NULL,
	Frm_Miasto VARCHAR(50) NULL,
	Frm_KodP VARCHAR(10) NULL,
	Frm_NIP VARCHAR(20) NULL,
	Frm_Email VARCHAR(100) NULL,
	Frm_Telefon1 VARCHAR(30) NULL,
	Frm_CzasModyfikacji INT NULL
);

-- Knt_Typ: 0 none, 8 supplier, 16 customer, 24 both.
CREATE TABLE CDN.KntKarty (
	Knt_GIDNumer INT NOT NULL PRIMARY KEY,
	Knt_GIDFirma INT NULL,
	Knt_Typ TINYINT NOT NULL DEFAULT 0,
	Knt_Akronim VARCHAR(20) NULL,
	Knt_Nazwa1 VARCHAR(50) NULL,
	Knt_Nazwa2 VARCHAR(50) NULL,
	Knt_Nazwa3 VARCHAR(50) NULL,
	Knt_EMail VARCHAR(100) NULL,
	Knt_Nip VARCHAR(20) NULL,
	Knt_NipPrefiks VARCHAR(2) NULL,
	Knt_Telefon1 VARCHAR(30) NULL,
	Knt_Ulica VARCHAR(50) NULL,
	Knt_Miasto VARCHAR(50) NULL,
	Knt_KodP VARCHAR(10) NULL,
	Knt_Kraj VARCHAR(2) NULL,
	Knt_NrRachunku VARCHAR(50) NULL,
	Knt_LastModL INT NOT NULL DEFAULT 0
);

-- Kon_Numer 736: payment methods (Kon_Wartosc 'name<2+ spaces>days'); the row commented
-- 'Format numeracji dokumentów' holds the accounting number pattern, e.g. '1/3/1/7'.
CREATE TABLE CDN.Konfig (
	Kon_Numer INT NOT NULL,
	Kon_Lp INT NOT NULL,
	Kon_Wartosc VARCHAR(255) NULL,
	Kon_Komentarz VARCHAR(255) NULL,
	Kon_Archiwalny TINYINT NOT NULL DEFAULT 0,
	Kon_CzasModyfikacji INT NOT NULL DEFAULT 0
);

-- Naz_GIDTyp 576: registers.
CREATE TABLE CDN.Nazwy (
	Naz_GIDTyp SMALLINT NOT NULL,
	Naz_GIDLp INT NOT NULL,
	Naz_Nazwa VARCHAR(50) NULL,
	Naz_Opis VARCHAR(255) NULL
);

-- The codes plan (accounts).
CREATE TABLE CDN.Konta (
	KKS_GIDNumer INT NOT NULL PRIMARY KEY,
	KKS_Konto VARCHAR(50) NOT NULL,
	KKS_Nazwa VARCHAR(100) NULL,
	KKS_Nazwa2 VARCHAR(100) NULL,
	KKS_Analityka TINYINT NOT NULL DEFAULT 1,
	KKS_Archiwalny TINYINT NOT NULL DEFAULT 0,
	KKS_CzasModyfikacji INT NOT NULL DEFAULT 0
);

-- Dimensions (WMR_Kategoria 0) and categories (WMR_Kategoria not 0): WMR_Typ 1 is a main row
-- (WMR_ParID 0), 2, 3 and 4 are values (4: codes plan, WMR_Konto the account prefix); WMR_RootID
-- is the WMR_ID of a value's main row.
CREATE TABLE CDN.Wymiary (
	WMR_ID INT NOT NULL PRIMARY KEY,
	WMR_ParID INT NOT NULL DEFAULT 0,
	WMR_RootID INT NOT NULL DEFAULT 0,
	WMR_Typ TINYINT NOT NULL,
	WMR_Kategoria TINYINT NOT NULL DEFAULT 0,
	WMR_Nazwa VARCHAR(50) NULL,
	WMR_Opis VARCHAR(255) NULL,
	WMR_Konto VARCHAR(50) NULL,
	WMR_Archiwalny TINYINT NOT NULL DEFAULT 0,
	WMR_AktywnyOd INT NULL,
	WMR_AktywnyDo INT NULL
);

-- Projects: PRJ_GRONumer is the parent's PRJ_GIDNumer, 0 at the top.
CREATE TABLE CDN.PrjStruktura (
	PRJ_GIDNumer INT NOT NULL PRIMARY KEY,
	PRJ_GRONumer INT NOT NULL DEFAULT 0,
	PRJ_Kod VARCHAR(50) NULL,
	PRJ_Nazwa VARCHAR(100) NULL,
	PRJ_Opis VARCHAR(255) NULL
);

-- Cost structure: the root has FRS_StrTyp 1000 and FRS_Warstwa 2, its nodes FRS_StrTyp 1001 and
-- FRS_GRONumer the parent's FRS_GIDNumer.
CREATE TABLE CDN.FrmStruktura (
	FRS_ID INT NOT NULL PRIMARY KEY,
	FRS_GIDNumer INT NOT NULL,
	FRS_GRONumer INT NOT NULL DEFAULT 0,
	FRS_StrTyp SMALLINT NOT NULL,
	FRS_Warstwa SMALLINT NOT NULL DEFAULT 0,
	FRS_Nazwa VARCHAR(100) NULL,
	FRS_AktywnyOd INT NULL,
	FRS_AktywnyDo INT NULL,
	FRS_CzasModyfikacji INT NOT NULL DEFAULT 0
);

-- Dictionaries; locations have SLW_Kategoria 'Lokalizacje'.
CREATE TABLE CDN.Slowniki (
	SLW_ID INT NOT NULL PRIMARY KEY,
	SLW_Kategoria VARCHAR(50) NOT NULL,
	SLW_WartoscS VARCHAR(50) NULL,
	SLW_Nazwa VARCHAR(255) NULL,
	SLW_Aktywny TINYINT NOT NULL DEFAULT 1,
	SLW_Archiwalny TINYINT NOT NULL DEFAULT 0,
	SLW_CzasModyfikacji INT NOT NULL DEFAULT 0
);

CREATE TABLE CDN.Serie (
	SER_GIDNumer INT NOT NULL PRIMARY KEY,
	SER_Nazwa VARCHAR(20) NULL,
	SER_Opis VARCHAR(255) NULL,
	SER_CzasModyfikacji INT NOT NULL DEFAULT 0
);

-- Attribute classes and values; a document's SALDEO_ID is an attribute of class 'SALDEO_ID' whose
-- Atr_ObiNumer is the document's TrN_GIDNumer.
CREATE TABLE CDN.AtrybutyKlasy (
	AtK_ID INT NOT NULL PRIMARY KEY,
	AtK_Nazwa VARCHAR(50) NOT NULL
);

CREATE TABLE CDN.Atrybuty (
	Atr_AtkId INT NOT NULL,
	Atr_ObiNumer INT NOT NULL,
	Atr_Wartosc VARCHAR(255) NULL
);

-- Document headers: TrN_GIDTyp 1521 FZ, 2033 FS, 1529 FK; TrN_KntNumer is the contractor's
-- Knt_GIDNumer.
CREATE TABLE CDN.TraNag (
	TrN_GIDTyp SMALLINT NOT NULL,
	TrN_GIDNumer INT NOT NULL PRIMARY KEY,
	TrN_TrNNumer INT NOT NULL,
	TrN_TrNRok SMALLINT NOT NULL,
	TrN_TrNMiesiac SMALLINT NOT NULL,
	TrN_TrNSeria VARCHAR(5) NULL,
	TrN_DokumentObcy VARCHAR(40) NULL,
	TrN_KntNumer INT NOT NULL
);

CREATE TABLE CDN.TrNOpisy (
	TnO_TrnTyp SMALLINT NOT NULL,
	TnO_TrnNumer INT NOT NULL,
	TnO_Opis VARCHAR(255) NULL
);
