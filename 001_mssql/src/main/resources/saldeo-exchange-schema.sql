/*
 * Exchange database of the mssql provider (MssqlProvider), T-SQL for Microsoft SQL Server.
 * Only the tables and columns the provider's SQL reads or writes; columns are nullable unless
 * marked NOT NULL.
 *
 * Two kinds of database on one server:
 * - saldeo (schema dbo, fixed by MssqlConnectionParameter): the companies, their configuration,
 *   and the documents the provider writes from Saldeo. Created below by three-part names.
 * - one database per company, named after its companies.company_program_id (e.g. [12]), holding
 *   the saldeo_* tables the customer fills. Created below in the current database.
 * On SQL Server: CREATE DATABASE saldeo and the company's database, then run this script in the
 * company's database; for each further company run only the second part in its database.
 * On the SQL Server stand-in all databases share one, so the script runs there as it is.
 */

-- Central database saldeo.

CREATE TABLE saldeo.dbo.companies (
	company_program_id NVARCHAR(128) NOT NULL PRIMARY KEY,
	short_name NVARCHAR(255),
	full_name NVARCHAR(500),
	vat_number NVARCHAR(50),
	street NVARCHAR(255),
	city NVARCHAR(255),
	telephone NVARCHAR(50),
	postcode NVARCHAR(20),
	email NVARCHAR(255)
);

-- One row per company. A synchronized_* column tells whether the company takes that operation:
-- 1 yes, 0 or NULL no; a column left out means unknown, and the operation runs. profile is what
-- getProviderName returns; document_list_enable = 1 asks for documents from Saldeo.
CREATE TABLE saldeo.dbo.companies_configuration (
	company_program_id NVARCHAR(128) NOT NULL PRIMARY KEY,
	profile NVARCHAR(100),
	document_list_enable BIT,
	synchronized_contractors BIT,
	synchronized_articles BIT,
	synchronized_categories BIT,
	synchronized_payment_methods BIT,
	synchronized_registers BIT,
	synchronized_dimensions BIT,
	synchronized_document_sync BIT,
	synchronized_documents_from_saldeo BIT
);

-- Documents from Saldeo. id is the generated key the child rows refer to as document_id;
-- documents.document_id is Saldeo's id of the document.
CREATE TABLE saldeo.dbo.documents (
	id BIGINT IDENTITY(1,1) PRIMARY KEY,
	company_program_id NVARCHAR(128),
	document_id BIGINT,
	saldeo_sync_create_date DATETIME2(3),
	number NVARCHAR(255),
	issue_date DATE,
	sale_date DATE,
	payment_date DATE,
	receive_date DATE,
	category NVARCHAR(255),
	description NVARCHAR(MAX),
	registry NVARCHAR(255),
	folder_month INT,
	folder_year INT,
	is_corrective BIT,
	corr_inv_num NVARCHAR(255),
	corr_inv_date DATE,
	is_cash_basis BIT,
	currency_iso4217 NVARCHAR(10),
	currency_rate DECIMAL(19,6),
	currency_factor DECIMAL(19,6),
	currency_table NVARCHAR(50),
	currency_date DATE,
	contractor_program_id NVARCHAR(255),
	contractor_nip NVARCHAR(50),
	contractor_id BIGINT,
	contractor_full_name NVARCHAR(500),
	contractor_short_name NVARCHAR(255),
	contractor_street NVARCHAR(255),
	contractor_postcode NVARCHAR(20),
	contractor_city NVARCHAR(255),
	contractor_country_iso3166a2 NVARCHAR(10),
	sum DECIMAL(19,4),
	payment_type NVARCHAR(100),
	source_content VARBINARY(MAX),
	filename NVARCHAR(255),
	queue_user NVARCHAR(255),
	bank_account NVARCHAR(100),
	document_type_id BIGINT,
	document_name NVARCHAR(255),
	document_short_name NVARCHAR(100),
	document_type NVARCHAR(100),
	stage NVARCHAR(100),
	classification NVARCHAR(100),
	contractor_supplier BIT,
	contractor_customer BIT,
	is_document_paid BIT,
	is_mpp BIT,
	nip_country_code NVARCHAR(10)
);

CREATE TABLE saldeo.dbo.document_vat_registries (
	document_id BIGINT,
	vat_rate DECIMAL(9,4),
	vat_label NVARCHAR(50),
	netto DECIMAL(19,4),
	vat DECIMAL(19,4)
);

-- id is the generated key the item's dimensions refer to as item_id.
CREATE TABLE saldeo.dbo.items (
	id BIGINT IDENTITY(1,1) PRIMARY KEY,
	document_id BIGINT,
	extraction BIT,
	vat_rate DECIMAL(9,4),
	vat_label NVARCHAR(50),
	netto DECIMAL(19,4),
	vat DECIMAL(19,4),
	category NVARCHAR(255),
	description NVARCHAR(1000),
	registry NVARCHAR(255)
);

-- dimension_value holds the value's code for type ENUM, else its value.
CREATE TABLE saldeo.dbo.document_dimensions_items (
	item_id BIGINT,
	dimension_code NVARCHAR(100),
	dimension_name NVARCHAR(255),
	dimension_type NVARCHAR(20),
	dimension_additional_code NVARCHAR(100),
	dimension_value NVARCHAR(500),
	dimension_value_description NVARCHAR(500),
	dimension_value_additional_code NVARCHAR(100),
	dimension_value_program_id NVARCHAR(255)
);

CREATE TABLE saldeo.dbo.document_items (
	document_id BIGINT,
	code NVARCHAR(100),
	name NVARCHAR(500),
	amount DECIMAL(19,4),
	unit NVARCHAR(50),
	vat_label NVARCHAR(50),
	vat_rate DECIMAL(9,4),
	unit_value DECIMAL(19,4),
	netto DECIMAL(19,4),
	vat DECIMAL(19,4),
	gross DECIMAL(19,4),
	foreign_code NVARCHAR(100)
);

CREATE TABLE saldeo.dbo.document_payments (
	document_id BIGINT,
	payment_date DATE,
	payment_amount DECIMAL(19,4)
);

CREATE TABLE saldeo.dbo.document_dimensions (
	document_id BIGINT,
	dimension_code NVARCHAR(100),
	dimension_name NVARCHAR(255),
	dimension_type NVARCHAR(20),
	dimension_additional_code NVARCHAR(100),
	dimension_value NVARCHAR(500),
	dimension_value_description NVARCHAR(500),
	dimension_value_additional_code NVARCHAR(100),
	dimension_value_program_id NVARCHAR(255)
);

-- A company's database, filled by the customer. Paging follows id (INT, new rows get higher ids)
-- and last_update, which whatever fills a table must set on every insert and update. In the
-- first five tables every further column goes to Saldeo as a program parameter.

CREATE TABLE dbo.saldeo_articles (
	id INT NOT NULL PRIMARY KEY,
	article_code NVARCHAR(100),
	article_name NVARCHAR(500),
	article_unit NVARCHAR(50),
	article_pkwiu NVARCHAR(50),
	article_contractor_article_code NVARCHAR(100),
	article_contractor_short_name NVARCHAR(255),
	last_update DATETIME2(3) NOT NULL
);

CREATE TABLE dbo.saldeo_contractors (
	id INT NOT NULL PRIMARY KEY,
	contractor_full_name NVARCHAR(500),
	contractor_email NVARCHAR(255),
	contractor_short_name NVARCHAR(255),
	contractor_vat_number NVARCHAR(50),
	contractor_telephone NVARCHAR(50),
	contractor_street NVARCHAR(255),
	contractor_city NVARCHAR(255),
	contractor_postcode NVARCHAR(20),
	contractor_country_iso3166a2 NVARCHAR(10),
	contractor_customer BIT,
	contractor_supplier BIT,
	contractor_program_id NVARCHAR(255),
	last_update DATETIME2(3) NOT NULL
);

-- contractor_bank_accounts_id is the contractor's id; only one account per contractor is read.
CREATE TABLE dbo.saldeo_contractor_bank_accounts (
	contractor_bank_accounts_id INT NOT NULL,
	contractor_bank_accounts_number NVARCHAR(64),
	contractor_bank_accounts_name NVARCHAR(255)
);

CREATE TABLE dbo.saldeo_categories (
	id INT NOT NULL PRIMARY KEY,
	category_name NVARCHAR(255),
	category_description NVARCHAR(1000),
	category_program_id NVARCHAR(255),
	last_update DATETIME2(3) NOT NULL
);

CREATE TABLE dbo.saldeo_payment_methods (
	id INT NOT NULL PRIMARY KEY,
	payment_method_name NVARCHAR(255),
	payment_method_program_id NVARCHAR(255),
	last_update DATETIME2(3) NOT NULL
);

CREATE TABLE dbo.saldeo_registers (
	id INT NOT NULL PRIMARY KEY,
	register_name NVARCHAR(255),
	register_program_id NVARCHAR(255),
	last_update DATETIME2(3) NOT NULL
);

-- One row per value of a dimension. dimension_type is a DimensionType name (ENUM; another or none
-- lists the dimension without a type), the same for all rows of a dimension_code; codes are
-- compared as non-Unicode literals, so keep them ASCII.
CREATE TABLE dbo.saldeo_dimensions (
	dimension_code NVARCHAR(100) NOT NULL,
	value_id INT NOT NULL,
	dimension_name NVARCHAR(255),
	dimension_type NVARCHAR(20),
	dimension_additional_code NVARCHAR(100),
	value_code NVARCHAR(100),
	value_description NVARCHAR(500),
	value_additional_code NVARCHAR(100),
	value_program_id NVARCHAR(255),
	is_active BIT,
	last_update DATETIME2(3) NOT NULL,
	PRIMARY KEY (dimension_code, value_id)
);

CREATE TABLE dbo.saldeo_document_sync (
	id INT NOT NULL PRIMARY KEY,
	document_saldeo_id NVARCHAR(50),
	document_contractor_program_id NVARCHAR(255),
	document_number NVARCHAR(255),
	document_guid NVARCHAR(64),
	document_description NVARCHAR(1000),
	document_numbering_type NVARCHAR(50),
	document_account_number NVARCHAR(255),
	last_update DATETIME2(3) NOT NULL
);
