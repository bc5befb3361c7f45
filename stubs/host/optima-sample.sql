-- Sample rows for the optima provider on the SQL Server stand-in, run after
-- stubs/sqlserver/src/main/resources/schema/optima.sql. One active company, CDN_Demo, whose tables
-- share schema CDN with the configuration database's (the stand-in keeps one database). The
-- version row selects the 2016 profile. Dates the provider reads as recent use GETDATE().

-- Configuration database.
INSERT INTO CDN.Bazy (Baz_Nazwa, Baz_dostep, Baz_Opis, Baz_Nieaktywna) VALUES
    ('Firma Demo', 'NET:CDN_Demo,Demo', 'Sample company', 0),
    ('Firma Archiwum', 'NET:CDN_Archiwum', NULL, 1);
INSERT INTO CDN.KonfigCDN (SYK_ID, SYK_Wartosc) VALUES (3, '2017.1.3');

-- Company database CDN_Demo.
INSERT INTO CDN.Firma (Fir_Numer, Fir_Wartosc) VALUES
    (1101, '1234563218'), (1167, 'PL1234563218'), (1156, 'Firma Demo'), (1157, 'Sp. z o.o.'),
    (1149, 'Lesna'), (1150, '1'), (1151, '2'), (1152, 'Warszawa'), (1153, '00-001'), (1155, '22 123 45 67');

INSERT INTO CDN.Kategorie (Kat_KatID, Kat_ParentID, Kat_Poziom, Kat_KodOgolny, Kat_KodSzczegol, Kat_Opis,
    Kat_ImportRowId, Kat_Typ, Kat_Odliczenia, Kat_RodzajZakupu, Kat_PodzielOdliczenia,
    Kat_PodzielOdliczeniaProcent, Kat_TS_Mod) VALUES
    (1, NULL, 1, 'KOSZTY', 'KOSZTY', 'Costs', 'KAT-1', 1, 1, 1, 0, NULL, GETDATE()),
    (2, 1, 2, 'KOSZTY', 'PALIWO', 'Fuel', 'KAT-2', 1, 1, 2, 1, 50, GETDATE()),
    (3, NULL, 1, 'SPRZEDAZ', 'SPRZEDAZ', 'Sales', 'KAT-3', 2, 0, 0, 0, NULL, GETDATE());

INSERT INTO CDN.Kontrahenci (Knt_KntId, Knt_Kod, Knt_Nazwa1, Knt_Nazwa2, Knt_Email, Knt_Nip, Knt_NipKraj,
    Knt_Telefon1, Knt_Ulica, Knt_NrDomu, Knt_NrLokalu, Knt_Miasto, Knt_KodPocztowy, Knt_Kraj,
    Knt_ImportRowId, Knt_Rodzaj_Dostawca, Knt_Rodzaj_Odbiorca, Knt_PodatekVat, Knt_KatID, Knt_KatZakID,
    Knt_Nieaktywny, Knt_TS_Mod) VALUES
    (1, 'ALFA', 'Alfa', 'Sp. z o.o.', 'biuro@alfa.example', '1234563218', NULL, '22 111 22 33', 'Polna',
        '5', '3', 'Krakow', '30-001', 'Polska', 'KNT-1', 1, 0, 1, 3, 2, 0, GETDATE()),
    (2, 'BETA', 'Beta GmbH', NULL, NULL, '123456789', 'DE', NULL, 'Hauptstrasse', '7', NULL, 'Berlin',
        '10115', 'Niemcy', 'KNT-2', 0, 1, 1, NULL, NULL, 0, GETDATE()),
    (3, 'GAMMA', 'Gamma (inactive)', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL,
        'KNT-3', 1, 1, 0, NULL, NULL, 1, GETDATE());
INSERT INTO CDN.SchematPlatnosci (SPl_PodmiotId, SPl_PodmiotTyp, SPl_LiczbaPorz, SPL_Opis, SPL_RachunekNr0) VALUES
    (1, 1, 1, 'Main', '12 1020 1026 0000 0102 0202 0204'),
    (1, 1, 2, 'Second', '98 1140 2004 0000 3002 0123 4567');

INSERT INTO CDN.Towary (Twr_TwrId, Twr_Kod, Twr_Nazwa, Twr_JM, Twr_KodDostawcy, Twr_KntId, Twr_NieAktywny, Twr_TS_Mod) VALUES
    (1, 'PAPIER', 'Paper A4', 'ryz', 'ALFA-P4', 1, 0, GETDATE()),
    (2, 'USLUGA', 'Service', 'szt', NULL, NULL, 0, GETDATE()),
    (3, 'STARY', 'Withdrawn', 'szt', NULL, NULL, 1, GETDATE());

INSERT INTO CDN.FormyPlatnosci (FPl_ImportRowId, FPl_Nazwa, FPl_NieAktywny) VALUES
    ('FPL-1', 'gotowka', 0), ('FPL-2', 'przelew', 0), ('FPL-3', 'czek', 1);

INSERT INTO CDN.Grupy (Gru_GruID, Gru_Nazwa, Gru_Typ, Gru_Flaga) VALUES
    (1, 'VAT', 1, NULL), (2, 'VAT', 2, 0), (3, 'EKSPORT', 2, NULL), (4, 'STARY', 1, 1);

INSERT INTO CDN.Pracidx (PRI_PriId, PRI_Kod, PRI_Imie1, PRI_Nazwisko, PRI_Typ) VALUES
    (1, 'P001', 'Jan', 'Kowalski', 1), (2, 'P002', 'Anna', 'Nowak', 2), (3, 'P003', 'Ewa', 'Archiwalna', 1),
    (4, 'Z001', 'Piotr', 'Zleceniobiorca', 3);
INSERT INTO CDN.PracKod (PRA_Kod, PRA_Archiwalny) VALUES ('P001', 0), ('P002', 0), ('P003', 1), ('Z001', 0);

INSERT INTO CDN.DokDefinicje (DDf_DDfID, DDf_Symbol, DDf_Nazwa, DDf_Numeracja, DDf_KierunekOrg, DDf_Nieaktywna) VALUES
    (1, 'FZ', 'Faktura zakupu', 'FZ/@numer/@rok', -1, 0),
    (2, 'BP', 'Bank przyjmie', 'BP/@numer/@rok/@rejestr', 1, 0),
    (3, 'BW', 'Bank wyplaci', 'BW/@numer/@rok/@rejestr', -1, 0);

-- Documents from SALDEO: one booked in the KPiR, one entered in the VAT register, one of another origin.
INSERT INTO CDN.ZapisyKPR (KPR_KPRID, KPR_Lp, KPR_RokMies) VALUES (1, 5, 202401);
INSERT INTO CDN.VatNag (VaN_VaNID, VaN_Lp, VaN_RokMies) VALUES (1, 7, 202402);
INSERT INTO CDN.VATAtrybutyView (VAV_VAVID, VAV_DeAKod, VAV_DAtWartoscTxt, VAV_IdentKsieg, VAV_Typ, VAV_Rejestr,
    VAV_ImportRowId, VAV_Dokument, VAV_PodID, VAV_KatID, VAV_KpRID, VAV_VaNID, VAV_TS_Mod) VALUES
    (1, 'SALDEO', 'SALDEO-1001', 'KPR/5/2024', 1, 'ZAKUP', 'VAV-1', 'FV 1/2024', 1, 2, 1, NULL, GETDATE()),
    (2, 'SALDEO', 'SALDEO-1002', NULL, 1, 'ZAKUP', 'VAV-2', 'FV 2/2024', 1, 1, NULL, 1, GETDATE()),
    (3, 'INNE', 'X-1', NULL, 1, 'ZAKUP', 'VAV-3', 'FV 3/2024', 2, NULL, NULL, NULL, GETDATE());
INSERT INTO CDN.EwidDodNag (EDN_EDNID, EDN_ImportRowId, EDN_PodID, EDN_DDfId, EDN_Rejestr, EDN_DataOpe,
    EDN_NumerObcy, EDN_Kategoria, EDN_NumerPelny, EDN_TS_Zal, EDN_TS_Mod) VALUES
    (1, 'EDN-1', 1, 1, 'KOSZTY', '2024-03-15', 'R 4/2024', 'KOSZTY', 'FZ/1/2024', GETDATE(), GETDATE()),
    (2, 'EDN-2', 2, 1, 'KOSZTY', '2024-03-16', '', 'KOSZTY', 'FZ/2/2024', GETDATE(), GETDATE());

-- Bank register BNK with one report of two records, one settled.
INSERT INTO CDN.BnkRachunki (BRa_BRaID, BRa_Akronim, BRa_Symbol, BRa_RachunekNr, BRa_Nieaktywny) VALUES
    (1, 'BANK', 'BNK', '12 1020 1026 0000 0102 0202 0204', 0);
INSERT INTO CDN.BnkRaporty (BRp_BRpID, BRp_BRaID, BRp_DDfID, BRp_ImportRowId, BRp_NumerPelny, BRp_NumerNr,
    BRp_DataDok, BRp_DataZam) VALUES (1, 1, 2, 'BRP-1', 'RB/1/2024/BNK', 1, '2024-03-01', '2024-03-31');
INSERT INTO CDN.BnkZapisy (BZp_BRpID, BZp_DDfID, BZp_ImportRowId, BZp_Opis, BZp_NumerString, BZp_NumerNr,
    BZp_Rozliczono, BZp_TS_Mod) VALUES
    (1, 3, 'BZP-1', 'Payment of FV 1/2024', 'BW/@numer/2024/BNK', 1, 1, GETDATE()),
    (1, 3, 'BZP-2', 'Payment of FV 2/2024', 'BW/@numer/2024/BNK', 2, 0, GETDATE());
