/*
 * Inserts a document's VAT breakdown rows into the items table through the InsertStatement base,
 * one row per Item, each tagged with the document id. Every row holds an extraction flag, VAT rate
 * and label, net and VAT amounts, category, description and registry.
 */
package com.cybevo.saldeo.sync.provider.mssql.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.document.Item;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link com.cybevo.saldeo.sync.provider.commons.domain.document.Item} insert statement callback.
 *
 */
public class ItemStatement extends InsertStatement<Item> {

    public ItemStatement(Connection con, Long documentId, List<Item> list) {
        super(con, documentId, list);
    }

    public static final Logger LOG = LoggerFactory.getLogger(ItemStatement.class);

    private static final String SQL_INSERT =
            "INSERT INTO saldeo.dbo.items (extraction, vat_rate, vat_label, netto, vat, category, description, registry, document_id) " +
                    "VALUES (?,?,?,?,?,?,?,?,?)";


    @Override
    protected void callback(PreparedStatement preparedStatement, Item item, Long documentId) throws SQLException {
        // Positions follow the column list of SQL_INSERT, with extraction first and document_id
        // last.
        preparedStatement.setBoolean(1, item.isExtraction());
        preparedStatement.setBigDecimal(2, item.getRateValue());
        preparedStatement.setString(3, item.getRateLabel());
        preparedStatement.setBigDecimal(4, item.getNetto());
        preparedStatement.setBigDecimal(5, item.getVat());
        preparedStatement.setString(6, item.getCategory());
        preparedStatement.setString(7, item.getDescription());
        preparedStatement.setString(8, item.getRegistry());
        preparedStatement.setLong(9, documentId);
        // Queues the row for the batch that the base class executes.
        preparedStatement.addBatch();
    }

    @Override
    protected Logger getLog() {
        return LOG;
    }

    /**
     * @see InsertStatement#getSqlInsert()
     */
    @Override protected String getSqlInsert() {
        return SQL_INSERT;
    }
}
