-- Sample rows for the mssql provider, run after 001_mssql/src/main/resources/saldeo-exchange-schema.sql:
-- company 12 with every operation on and documents requested, and a few rows of each of its tables.
-- Company 13 has only articles on.

INSERT INTO saldeo.dbo.companies VALUES
	('12', 'Firma 12', 'Firma Dwanascie Sp. z o.o.', '5250000012', 'Prosta 12', 'Warszawa', '221000012', '00-012', 'biuro@firma12.example'),
	('13', 'Firma 13', 'Firma Trzynascie S.A.', '5250000013', 'Krzywa 13', 'Gdansk', '581000013', '80-013', NULL);

-- company_program_id, profile, document_list_enable, then synchronized_: contractors, articles,
-- categories, payment_methods, registers, dimensions, document_sync, documents_from_saldeo
INSERT INTO saldeo.dbo.companies_configuration VALUES
	('12', 'MSSQL', 1, 1, 1, 1, 1, 1, 1, 1, 1),
	('13', 'MSSQL', 0, 0, 1, 0, 0, 0, 0, 0, 0);

INSERT INTO [12].dbo.saldeo_contractors VALUES
	(1, 'Alfa Sp. z o.o.', 'biuro@alfa.example', 'ALFA', '5250000001', '221000001', 'Polna 1', 'Krakow', '30-001', 'PL', 1, 0, 'K1', '2024-05-01 10:00:00'),
	(2, 'Beta GmbH', NULL, 'BETA', '123456789', NULL, 'Hauptstrasse 2', 'Berlin', '10115', 'DE', 0, 1, 'K2', '2024-05-01 10:05:00');

INSERT INTO [12].dbo.saldeo_contractor_bank_accounts VALUES
	(1, '61109010140000071219812874', 'Glowny'),
	(2, 'DE89370400440532013000', NULL);

INSERT INTO [12].dbo.saldeo_articles VALUES
	(1, 'A1', 'Kabel miedziany', 'm', '27.32', 'K-77', 'ALFA', '2024-05-01 10:00:00'),
	(2, 'A2', 'Montaz', 'h', NULL, NULL, NULL, '2024-05-01 10:10:00'),
	(3, 'A3', 'Przewod', 'szt', NULL, NULL, NULL, '2024-05-01 10:20:00');

INSERT INTO [12].dbo.saldeo_categories VALUES
	(1, 'Towary', 'Towary handlowe', 'C1', '2024-05-01 10:00:00'),
	(2, 'Uslugi', NULL, 'C2', '2024-05-01 10:00:00');

INSERT INTO [12].dbo.saldeo_payment_methods VALUES
	(1, 'Przelew', 'P1', '2024-05-01 10:00:00'),
	(2, 'Gotowka', 'P2', '2024-05-01 10:00:00');

INSERT INTO [12].dbo.saldeo_registers VALUES
	(1, 'Zakupy', 'R1', '2024-05-01 10:00:00'),
	(2, 'Sprzedaz', 'R2', '2024-05-01 10:00:00');

INSERT INTO [12].dbo.saldeo_dimensions VALUES
	('PROJ', 1, 'Projekt', 'ENUM', 'PR', 'P1', 'Projekt 1', NULL, 'PID1', 1, '2024-05-01 10:00:00'),
	('PROJ', 2, 'Projekt', 'ENUM', 'PR', 'P2', 'Projekt 2', NULL, 'PID2', 0, '2024-05-01 10:00:00'),
	('DEPT', 1, 'Dzial', 'ENUM', NULL, 'D1', 'Dzial handlowy', NULL, 'DID1', 1, '2024-05-01 10:00:00');

INSERT INTO [12].dbo.saldeo_document_sync VALUES
	(1, '9001', 'K1', 'FV 1/2024', '6f1c2a90', 'Zaksiegowano', 'FV', 'KS/5/2024', '2024-05-01 10:00:00');
