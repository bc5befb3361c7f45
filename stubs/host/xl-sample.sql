-- Sample rows for the xl provider on the SQL Server stand-in, run after
-- stubs/sqlserver/src/main/resources/schema/xl.sql (see README). The stand-in's databases share
-- one set of tables, so both listed databases hold these rows; xl.properties excludes XL_STARA.
-- Times: seconds since 1990-01-01 (e.g. 1072915200 is 2024-01-01 00:00 local time).
INSERT INTO sys.databases(name) VALUES ('XL_FIRMA');
INSERT INTO sys.databases(name) VALUES ('XL_STARA');

INSERT INTO CDN.SystemCDN(SYS_ID, SYS_Wartosc) VALUES (2001, '1');
INSERT INTO CDN.SystemCDN(SYS_ID, SYS_Wartosc) VALUES (3, '2024.1');

INSERT INTO CDN.Firma(Frm_GIDNumer, Frm_GIDFirma, Frm_Nazwa1, Frm_Nazwa2, Frm_Ulica, Frm_Miasto, Frm_KodP,
	Frm_NIP, Frm_Email, Frm_Telefon1, Frm_CzasModyfikacji)
	VALUES (1, 1, 'Demo', 'Handel Sp. z o.o.', 'ul. Prosta 1', 'Warszawa', '00-001', '5250000000',
	'biuro@demo.example', '22 100 00 00', 1072915200);

INSERT INTO CDN.KntKarty(Knt_GIDNumer, Knt_Typ, Knt_Akronim, Knt_Nazwa1, Knt_Nazwa2, Knt_EMail, Knt_Nip,
	Knt_NipPrefiks, Knt_Ulica, Knt_Miasto, Knt_KodP, Knt_NrRachunku, Knt_LastModL)
	VALUES (1, 24, 'ALFA', 'Alfa', 'S.A.', 'alfa@alfa.example', '1110000000', 'PL', 'Długa 2', 'Kraków',
	'30-001', '12 1020 0000 0000 0000 0000 0001', 1072915200);
INSERT INTO CDN.KntKarty(Knt_GIDNumer, Knt_Typ, Knt_Akronim, Knt_Nazwa1, Knt_Nip, Knt_NipPrefiks, Knt_LastModL)
	VALUES (2, 8, 'BETA', 'Beta Trading', '999000111', 'EL', 1072915300);
INSERT INTO CDN.KntKarty(Knt_GIDNumer, Knt_Typ, Knt_Akronim, Knt_Nazwa1, Knt_LastModL)
	VALUES (3, 16, 'GAMMA', 'Gamma (customer only, not synchronized by default)', 1072915400);

INSERT INTO CDN.Konfig(Kon_Numer, Kon_Lp, Kon_Wartosc, Kon_CzasModyfikacji) VALUES (736, 1, 'Gotówka  0', 1072915200);
INSERT INTO CDN.Konfig(Kon_Numer, Kon_Lp, Kon_Wartosc, Kon_CzasModyfikacji) VALUES (736, 2, 'Przelew   14', 1072915500);
INSERT INTO CDN.Konfig(Kon_Numer, Kon_Lp, Kon_Wartosc, Kon_Komentarz, Kon_Archiwalny)
	VALUES (1, 1, '1/3/1/7', 'Format numeracji dokumentów', 0);

INSERT INTO CDN.Nazwy(Naz_GIDTyp, Naz_GIDLp, Naz_Nazwa, Naz_Opis) VALUES (576, 1, 'VAT', 'Rejestr sprzedaży');
INSERT INTO CDN.Nazwy(Naz_GIDTyp, Naz_GIDLp, Naz_Nazwa, Naz_Opis) VALUES (576, 2, 'ZAK', NULL);

-- Categories: KOSZTY > Biuro > Papier, and KOSZTY > Konta, a codes-plan value for accounts 401-*.
INSERT INTO CDN.Wymiary(WMR_ID, WMR_ParID, WMR_RootID, WMR_Typ, WMR_Kategoria, WMR_Nazwa, WMR_Opis, WMR_Konto)
	VALUES (1, 0, 0, 1, 1, 'KOSZTY', 'Kategorie kosztów', NULL);
INSERT INTO CDN.Wymiary(WMR_ID, WMR_ParID, WMR_RootID, WMR_Typ, WMR_Kategoria, WMR_Nazwa, WMR_Opis, WMR_Konto)
	VALUES (2, 1, 1, 3, 1, 'Biuro', 'Koszty biura', NULL);
INSERT INTO CDN.Wymiary(WMR_ID, WMR_ParID, WMR_RootID, WMR_Typ, WMR_Kategoria, WMR_Nazwa, WMR_Opis, WMR_Konto)
	VALUES (3, 2, 1, 2, 1, 'Papier', 'Papier do drukarek', NULL);
INSERT INTO CDN.Wymiary(WMR_ID, WMR_ParID, WMR_RootID, WMR_Typ, WMR_Kategoria, WMR_Nazwa, WMR_Opis, WMR_Konto)
	VALUES (4, 1, 1, 4, 1, 'Konta', 'Konta kosztowe', '401');
-- Dimensions: MPK > Dzial > Handel.
INSERT INTO CDN.Wymiary(WMR_ID, WMR_ParID, WMR_RootID, WMR_Typ, WMR_Kategoria, WMR_Nazwa, WMR_Opis)
	VALUES (10, 0, 0, 1, 0, 'MPK', 'Miejsca powstawania kosztów');
INSERT INTO CDN.Wymiary(WMR_ID, WMR_ParID, WMR_RootID, WMR_Typ, WMR_Kategoria, WMR_Nazwa, WMR_Opis)
	VALUES (11, 10, 10, 3, 0, 'Dzial', 'Działy');
INSERT INTO CDN.Wymiary(WMR_ID, WMR_ParID, WMR_RootID, WMR_Typ, WMR_Kategoria, WMR_Nazwa, WMR_Opis)
	VALUES (12, 11, 10, 2, 0, 'Handel', 'Dział handlowy');

INSERT INTO CDN.Konta(KKS_GIDNumer, KKS_Konto, KKS_Nazwa, KKS_Nazwa2, KKS_CzasModyfikacji)
	VALUES (1, '401-1', 'Zużycie materiałów', 'biurowych', 1072915200);
INSERT INTO CDN.Konta(KKS_GIDNumer, KKS_Konto, KKS_Nazwa, KKS_Nazwa2, KKS_CzasModyfikacji)
	VALUES (2, '401-2', 'Energia', NULL, 1072915200);

INSERT INTO CDN.PrjStruktura(PRJ_GIDNumer, PRJ_GRONumer, PRJ_Kod, PRJ_Nazwa, PRJ_Opis) VALUES (1, 0, 'P1', 'Budowa', 'Projekt budowy');
INSERT INTO CDN.PrjStruktura(PRJ_GIDNumer, PRJ_GRONumer, PRJ_Kod, PRJ_Nazwa, PRJ_Opis) VALUES (2, 1, 'A', 'Etap A', NULL);

INSERT INTO CDN.FrmStruktura(FRS_ID, FRS_GIDNumer, FRS_GRONumer, FRS_StrTyp, FRS_Warstwa, FRS_Nazwa, FRS_CzasModyfikacji)
	VALUES (1, 100, 0, 1000, 2, 'Firma', 1072915200);
INSERT INTO CDN.FrmStruktura(FRS_ID, FRS_GIDNumer, FRS_GRONumer, FRS_StrTyp, FRS_Warstwa, FRS_Nazwa, FRS_CzasModyfikacji)
	VALUES (2, 101, 100, 1001, 3, 'Centrala', 1072915200);
INSERT INTO CDN.FrmStruktura(FRS_ID, FRS_GIDNumer, FRS_GRONumer, FRS_StrTyp, FRS_Warstwa, FRS_Nazwa, FRS_CzasModyfikacji)
	VALUES (3, 102, 101, 1001, 4, 'Zarząd', 1072915300);

INSERT INTO CDN.Slowniki(SLW_ID, SLW_Kategoria, SLW_WartoscS, SLW_Nazwa, SLW_CzasModyfikacji)
	VALUES (1, 'Lokalizacje', 'WAW', 'Warszawa', 1072915200);

INSERT INTO CDN.Serie(SER_GIDNumer, SER_Nazwa, SER_Opis, SER_CzasModyfikacji) VALUES (1, 'A', 'Seria A', 1072915200);

-- Two documents with a SALDEO_ID attribute: an FS and an FZ.
INSERT INTO CDN.AtrybutyKlasy(AtK_ID, AtK_Nazwa) VALUES (1, 'SALDEO_ID');
INSERT INTO CDN.TraNag(TrN_GIDTyp, TrN_GIDNumer, TrN_TrNNumer, TrN_TrNRok, TrN_TrNMiesiac, TrN_TrNSeria,
	TrN_DokumentObcy, TrN_KntNumer) VALUES (2033, 1000, 15, 2024, 3, 'A', 'FS 15/24', 1);
INSERT INTO CDN.TraNag(TrN_GIDTyp, TrN_GIDNumer, TrN_TrNNumer, TrN_TrNRok, TrN_TrNMiesiac, TrN_TrNSeria,
	TrN_DokumentObcy, TrN_KntNumer) VALUES (1521, 1001, 7, 2024, 11, '', 'ZK 7/2024', 2);
INSERT INTO CDN.Atrybuty(Atr_AtkId, Atr_ObiNumer, Atr_Wartosc) VALUES (1, 1000, 'SAL-1');
INSERT INTO CDN.Atrybuty(Atr_AtkId, Atr_ObiNumer, Atr_Wartosc) VALUES (1, 1001, 'SAL-2');
INSERT INTO CDN.TrNOpisy(TnO_TrnTyp, TnO_TrnNumer, TnO_Opis) VALUES (2033, 1000, 'Sprzedaż towarów');
INSERT INTO CDN.TrNOpisy(TnO_TrnTyp, TnO_TrnNumer, TnO_Opis) VALUES (1521, 1001, 'Zakup materiałów');
