/*
 * Inserts a document's payments, each a date and an amount, into document_payments as one batch
 * through the InsertStatement base, linking every row to the given document id.
 */
package com.cybevo.saldeo.sync.provider.mssql.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.document.DocumentPayment;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentPaymentStatement extends InsertStatement<DocumentPayment> {

    public static final Logger LOG = LoggerFactory.getLogger(DocumentPaymentStatement.class);

    private static final String SQL_INSERT =
            "INSERT INTO saldeo.dbo.document_payments (payment_date, payment_amount, document_id) " +
                    "VALUES (?,?,?)";

    public DocumentPaymentStatement(Connection con, Long documentId, List<DocumentPayment> documentPayments) {
        super(con, documentId, documentPayments);
    }

    /**
     * @see InsertStatement#callback(java.sql.PreparedStatement, Object, Long)
     */
    @Override
    protected void callback(PreparedStatement preparedStatement, DocumentPayment payment, Long documentId) throws SQLException {
        // The payment's java.util.Date is turned into the java.sql.Date that setDate requires.
        preparedStatement.setDate(1, prepareDate(payment.getPaymentDate()));
        preparedStatement.setBigDecimal(2, payment.getPaymentAmount());
        preparedStatement.setLong(3, documentId);
        preparedStatement.addBatch();
    }

    /**
     * Keeps the millisecond value of the input. A null date gives null, so a payment without a
     * date passes a null to setDate rather than failing in this conversion.
     */
    private Date prepareDate(java.util.Date date) {
        return date != null ? new Date(date.getTime()) : null;
    }

    /**
     * @see InsertStatement#getSqlInsert()
     */
    @Override
    protected String getSqlInsert() {
        return SQL_INSERT;
    }

    /**
     * @see InsertStatement#getLog()
     */
    @Override
    protected Logger getLog() {
        return LOG;
    }
}
