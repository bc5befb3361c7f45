/*
 * Imports documents received from Saldeo into the saldeo.dbo.documents table and its child tables,
 * with one database transaction per document. The outer query only hands its connection to an
 * inner statement class. That class turns off auto-commit, prepares one insert with generated keys
 * and reuses it for every document in the list. For each document the original file is streamed
 * from its download URL into the insert. The new row id is read back and used as the key for VAT
 * registry, item, item-dimension, document-item, payment and dimension rows, and the whole set is
 * then committed or rolled back.
 */
package com.cybevo.saldeo.sync.provider.mssql.query;

import com.cybevo.saldeo.sync.provider.commons.domain.document.DocumentFromSaldeo;
import com.cybevo.saldeo.sync.provider.commons.domain.document.DocumentFromSaldeoResult;
import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlConnectionParameter;
import com.cybevo.saldeo.sync.provider.mssql.statement.DocumentDimensionItemStatement;
import com.cybevo.saldeo.sync.provider.mssql.statement.DocumentDimensionStatement;
import com.cybevo.saldeo.sync.provider.mssql.statement.DocumentItemStatement;
import com.cybevo.saldeo.sync.provider.mssql.statement.DocumentPaymentStatement;
import com.cybevo.saldeo.sync.provider.mssql.statement.ItemStatement;
import com.cybevo.saldeo.sync.provider.mssql.statement.VatRegistryStatement;
import com.cybevo.saldeo.sync.provider.mssql.util.MssqlConnectionCallback;
import com.cybevo.saldeo.sync.provider.mssql.util.MssqlStatementCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentsFromSaldeoQuery extends MssqlConnectionCallback<DocumentFromSaldeoResult> {

    private static final Logger LOG = LoggerFactory.getLogger(DocumentsFromSaldeoQuery.class);

    /**
     * Company identifier written into the company_program_id column of every inserted document.
     */
    private String companyProgramId;

    /**
     * Documents to import, processed in list order; each one succeeds or fails on its own.
     */
    private List<DocumentFromSaldeo> documents;

    public DocumentsFromSaldeoQuery(MssqlConnectionParameter connParam, String companyProgramId, List<DocumentFromSaldeo> documents) {
        super(connParam);
        this.companyProgramId = companyProgramId;
        this.documents = documents;
    }

    protected DocumentFromSaldeoResult callback(Connection con) throws MssqlProviderException {
        return new DocumentsFromSaldeoStatement(con).execute();
    }

    /**
     * Declares this query as one that writes, since every document is inserted and committed
     * through this connection.
     */
    @Override
    protected boolean isReadOnly() {
        return false;
    }

    /**
     * Holds the state of one import run: the connection, the prepared insert it assigns to ps, and
     * the stream of the document currently being written.
     */
    private class DocumentsFromSaldeoStatement extends MssqlStatementCallback<DocumentFromSaldeoResult> {

        private Connection con;

        /**
         * The current document's file download stream, set as soon as it is opened, so it is
         * closed once the document has been committed or has failed.
         */
        private InputStream in;

        public DocumentsFromSaldeoStatement(Connection con) {
            this.con = con;
        }

        protected DocumentFromSaldeoResult callback() throws SQLException, MssqlProviderException {

            // With auto-commit off, the document row and all its child rows share one transaction,
            // so a failure part way through can be rolled back instead of leaving a document
            // without its items or payments.
            con.setAutoCommit(false);

            // Taken once before the loop, so every document in this run gets the same
            // saldeo_sync_create_date.
            Timestamp saldeoSyncCreateDate = new Timestamp(new Date().getTime());

            final String SQL_INSERT = "" +
                    "INSERT INTO saldeo.dbo.documents" +
                    "(" +
                    "company_program_id, " +
                    "document_id, " +
                    "saldeo_sync_create_date, " +
                    "number, " +
                    "issue_date, " +
                    "sale_date, " +
                    "payment_date, " +
                    "receive_date, " +
                    "category, " +
                    "description, " +
                    "registry, " +
                    "folder_month, " +
                    "folder_year," +
                    "is_corrective, " +
                    "corr_inv_num, " +
                    "corr_inv_date, " +
                    "is_cash_basis," +
                    "currency_iso4217, " +
                    " currency_rate, " +
                    "currency_factor, " +
                    "currency_table, " +
                    "currency_date, " +
                    "contractor_program_id, " +
                    "contractor_nip, " +
                    "contractor_id, " +
                    "contractor_full_name, " +
                    "contractor_short_name, " +
                    "contractor_street, " +
                    "contractor_postcode, " +
                    "contractor_city, " +
                    "contractor_country_iso3166a2, " +
                    "sum, " +
                    "payment_type, " +
                    "source_content, " +
                    "filename, " +
                    "queue_user, " +
                    "bank_account, " +
                    "document_type_id, " +
                    "document_name, " +
                    "document_short_name, " +
                    "document_type, " +
                    "stage, " +
                    "classification, " +
                    "contractor_supplier, " +
                    "contractor_customer, " +
                    "is_document_paid, " +
                    "is_mpp, " +
                    "nip_country_code" +
                    ")" +
                    "VALUES " +
                    "(" +
                    "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?" +
                    ")";
            // The 48 placeholders match the 48 listed columns in order; RETURN_GENERATED_KEYS lets
            // the identity of each new document row be read back for the child inserts. The same
            // statement is reused for every document, with all parameters bound again each time.
            ps = con.prepareStatement(SQL_INSERT, Statement.RETURN_GENERATED_KEYS);

            int addedDocuments = 0;

            //pliki, które nie mogły zostać dodane, zostaną pominięte
            for (DocumentFromSaldeo document : DocumentsFromSaldeoQuery.this.documents) {
                in = null;
                // The stream field is cleared just before this, so the finally block closes only a
                // stream opened for this document and never closes the previous one a second time.
                try {
                    in = preparePrepareStatement(con, ps, document, saldeoSyncCreateDate);
                    // The commit makes the document and its child rows durable together; the
                    // counter grows only after a successful commit, so with five documents of
                    // which two fail the result reports three.
                    con.commit();
                    addedDocuments++;
                } catch (SQLException | IOException e) {
                    LOG.error("Unable to add original file for document " + document, e);
                    // Rollback discards every row this document had already written, including
                    // child rows inserted before the failure; only SQLException and IOException
                    // are caught, so any other exception ends the loop.
                    con.rollback();
                } finally {
                    // The stream is closed only after commit or rollback, since the driver may
                    // read the bound binary parameter until the insert has executed; a failure to
                    // close is printed and does not change the count.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            DocumentFromSaldeoResult documentImportResult = new DocumentFromSaldeoResult();
            // Only committed documents are counted; the int is widened to the Long the result
            // expects.
            documentImportResult.setDocumentAdded((long) addedDocuments);

            return documentImportResult;
        }


        /**
         * Binds all 48 insert parameters, executes the insert, then writes child rows under the
         * generated document id. Returns the open file stream, also kept in the field in, for the
         * caller to close.
         */
        private InputStream preparePrepareStatement(Connection con, PreparedStatement preparedStatement, DocumentFromSaldeo document, Timestamp saldeoSyncCreateDate) throws SQLException, IOException {
            // Parameters follow the column order of SQL_INSERT, starting with the company id, the
            // source document id and the timestamp shared by the whole run.
            preparedStatement.setString(1, companyProgramId);
            preparedStatement.setLong(2, document.getDocumentId());
            preparedStatement.setTimestamp(3, saldeoSyncCreateDate);
            preparedStatement.setString(4, document.getNumber());
            // Dates go through prepareDate, so a missing date is passed on as null instead of
            // failing in the conversion.
            preparedStatement.setDate(5, prepareDate(document.getIssueDate()));
            preparedStatement.setDate(6, prepareDate(document.getSaleDate()));
            preparedStatement.setDate(7, prepareDate(document.getPaymentDate()));
            preparedStatement.setDate(8, prepareDate(document.getReceiveDate()));
            preparedStatement.setString(9, document.getCategory());
            preparedStatement.setString(10, document.getDescription());
            preparedStatement.setString(11, document.getRegistry());
            // Month and year fill the folder_month and folder_year columns.
            preparedStatement.setInt(12, document.getMonth());
            preparedStatement.setInt(13, document.getYear());
            preparedStatement.setBoolean(14, document.isCorrective());
            preparedStatement.setString(15, document.getCorrectiveInvoiceNumber());
            preparedStatement.setDate(16, prepareDate(document.getCorrectiveInvoiceDate()));
            preparedStatement.setBoolean(17, document.getCashBasis());
            preparedStatement.setString(18, document.getCurrencyIso4217());
            preparedStatement.setBigDecimal(19, document.getCurrencyRate());
            preparedStatement.setBigDecimal(20, document.getCurrencyFactor());
            preparedStatement.setString(21, document.getCurrencyTable());
            preparedStatement.setDate(22, prepareDate(document.getCurrencyDate()));
            preparedStatement.setString(23, document.getContractorProgramId());
            preparedStatement.setString(24, document.getContractorNip());
            // Contractor id may be null, and unboxing a null Long into setLong would throw a
            // NullPointerException, so a SQL NULL of type BIGINT is bound instead.
            if(document.getContractorId() != null)
                preparedStatement.setLong(25, document.getContractorId());
            else
                preparedStatement.setNull(25, Types.BIGINT);
            preparedStatement.setString(26, document.getContractorFullName());
            preparedStatement.setString(27, document.getContractorShortName());
            preparedStatement.setString(28, document.getContractorStreet());
            preparedStatement.setString(29, document.getContractorPostcode());
            preparedStatement.setString(30, document.getContractorCity());
            preparedStatement.setString(31, document.getContractorCountryIso3166a2());
            preparedStatement.setBigDecimal(32, document.getSum());
            preparedStatement.setString(33, document.getPaymentType());

            // The original file is opened from the document's download URL here; a malformed URL
            // or a failed connection raises an IOException, which the caller treats as a failed
            // document and rolls back.
            URL url = new URL(document.getFileDownloadUrl());
            URLConnection connection = url.openConnection();
            in = connection.getInputStream();

            // The stream itself is bound rather than its bytes, so the file content is read during
            // execute and the stream must stay open until then.
            preparedStatement.setBinaryStream(34, in);
            preparedStatement.setString(35, document.getFilename());
            preparedStatement.setString(36, document.getQueueUser());
            preparedStatement.setString(37, document.getBankAccount());
            // Same null handling as the contractor id, applied to document_type_id.
            if(document.getDocumentTypeId() != null)
                preparedStatement.setLong(38, document.getDocumentTypeId());
            else
                preparedStatement.setNull(38, Types.BIGINT);
            preparedStatement.setString(39, document.getDocumentName());
            preparedStatement.setString(40, document.getDocumentShortName());
            preparedStatement.setString(41, document.getDocumentType());
            preparedStatement.setString(42, document.getStage());
            preparedStatement.setString(43, document.getClassification());
            preparedStatement.setBoolean(44, document.isContractorSupplier());
            preparedStatement.setBoolean(45, document.isContractorCustomer());
            preparedStatement.setBoolean(46, document.isDocumentPaid());
            preparedStatement.setBoolean(47, document.isMPP());
            preparedStatement.setString(48, document.getNipCountryCode());

            preparedStatement.execute();

            // The first column of the first generated-key row is the identity of the document just
            // inserted, used as the foreign key for all child rows below.
            ResultSet psKey = preparedStatement.getGeneratedKeys();
            psKey.next();
            Long documentId = psKey.getLong(1);

            // Each child group is written only when its list is non-null and non-empty, so a
            // document with no VAT registries, items, payments or dimensions inserts just the main
            // row.
            if (document.getVatRegistries() != null && !document.getVatRegistries().isEmpty()) {
                VatRegistryStatement vatRegistryStatement = new VatRegistryStatement(con, documentId, document.getVatRegistries());
                vatRegistryStatement.execute();
            }

            if (document.getItems() != null && !document.getItems().isEmpty()) {
                ItemStatement itemStatement = new ItemStatement(con, documentId, document.getItems());
                // Item keys come back in insert order, so itemKey.get(i) belongs to
                // document.getItems().get(i); an item's dimensions are stored under that item's
                // key, not the document's.
                List<Long> itemKey = itemStatement.executeAndGenerateKeys();

                for (int i = 0; i < itemKey.size(); i++) {
                    // CollectionUtils.isNotEmpty treats a null dimension list like an empty one,
                    // so items without dimensions are skipped.
                    if(CollectionUtils.isNotEmpty(document.getItems().get(i).getDimensions())){
                        DocumentDimensionItemStatement documentDimensionItemStatement = new DocumentDimensionItemStatement(con, itemKey.get(i), document.getItems().get(i).getDimensions());
                        documentDimensionItemStatement.execute();
                    }
                }
            }

            if (document.getDocumentItems() != null && !document.getDocumentItems().isEmpty()) {
                DocumentItemStatement documentItemStatement = new DocumentItemStatement(con, documentId, document.getDocumentItems());
                documentItemStatement.execute();
            }
            if (document.getDocumentPayments() != null && !document.getDocumentPayments().isEmpty()) {
                DocumentPaymentStatement documentPaymentStatement = new DocumentPaymentStatement(con, documentId, document.getDocumentPayments());
                documentPaymentStatement.execute();
            }
            if (document.getDocumentDimensions() != null && !document.getDocumentDimensions().isEmpty()) {
                DocumentDimensionStatement documentDimensionStatement = new DocumentDimensionStatement(con, documentId, document.getDocumentDimensions());
                documentDimensionStatement.execute();
            }
            // Returned so the caller can close it after the commit or rollback; the same reference
            // is also held in the in field.
            return in;
        }

        /**
         * Converts to java.sql.Date with the same millisecond value; a null date stays null.
         */
        private java.sql.Date prepareDate(Date date) {
            return date != null ? new java.sql.Date(date.getTime()) : null;
        }
    }

}
