/*
 * Inserts the line items of one document into document_items as a single JDBC batch through the
 * InsertStatement base, which calls callback for each item and then executes the batch. Each row
 * carries the code, name, quantity, unit, VAT label and rate, unit value, and the net, VAT and
 * gross amounts. It also carries the owning document id and a foreign code.
 */
package com.cybevo.saldeo.sync.provider.mssql.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.document.DocumentItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentItemStatement extends InsertStatement<DocumentItem> {

    public static final Logger LOG = LoggerFactory.getLogger(DocumentItemStatement.class);

    private static final String SQL_INSERT =
            "INSERT INTO saldeo.dbo.document_items (code, name, amount, unit, vat_label, vat_rate, unit_value, netto, vat, gross ," +
                    "document_id, foreign_code) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";

    public DocumentItemStatement(Connection con, Long documentId, List<DocumentItem> documentItems) {
        super(con, documentId, documentItems);
    }

    /**
     * @see InsertStatement#callback(java.sql.PreparedStatement, Object, Long)
     */
    @Override
    protected void callback(PreparedStatement preparedStatement, DocumentItem item, Long documentId) throws SQLException {
        // Indexes follow the column list of SQL_INSERT, where document_id is eleventh and
        // foreign_code twelfth. Reordering either side means renumbering these calls.
        preparedStatement.setString(1, item.getCode());
        preparedStatement.setString(2, item.getName());
        preparedStatement.setBigDecimal(3, item.getAmount());
        preparedStatement.setString(4, item.getUnit());
        // The item's rate label and rate value go into the vat_label and vat_rate columns.
        preparedStatement.setString(5, item.getRateLabel());
        preparedStatement.setBigDecimal(6, item.getRateValue());
        preparedStatement.setBigDecimal(7, item.getUnitValue());
        preparedStatement.setBigDecimal(8, item.getNetto());
        preparedStatement.setBigDecimal(9, item.getVat());
        preparedStatement.setBigDecimal(10, item.getGross());
        preparedStatement.setLong(11, documentId);
        preparedStatement.setString(12, item.getForeignCode());
        // Only queues the row; the base class sends the whole batch at once.
        preparedStatement.addBatch();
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
