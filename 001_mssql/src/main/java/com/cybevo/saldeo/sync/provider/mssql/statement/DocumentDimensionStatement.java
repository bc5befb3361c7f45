/*
 * Writes a document's dimension entries into the document_dimensions table as one JDBC batch, one
 * row per dimension, each tied to the same document id. The InsertStatement base prepares the SQL
 * from getSqlInsert and calls callback once per list element to bind and queue a row. It then runs
 * the batch, so this class only supplies the SQL, the binding and its logger.
 */
package com.cybevo.saldeo.sync.provider.mssql.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.document.DocumentDimension;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentDimensionStatement extends InsertStatement<DocumentDimension> {

    public static final Logger LOG = LoggerFactory.getLogger(DocumentDimensionStatement.class);

    private static final String SQL_INSERT =
            "INSERT INTO saldeo.dbo.document_dimensions (document_id, dimension_code, dimension_name, dimension_type, dimension_additional_code, dimension_value, " +
                    "dimension_value_description, dimension_value_additional_code, dimension_value_program_id) VALUES (?,?,?,?,?,?,?,?,?)";

    public DocumentDimensionStatement(Connection con, Long documentId, List<DocumentDimension> documentDimension) {
        super(con, documentId, documentDimension);
    }

    /**
     * @see InsertStatement#callback(java.sql.PreparedStatement, Object, Long)
     */
    @Override
    protected void callback(PreparedStatement preparedStatement, DocumentDimension dimension, Long documentId) throws SQLException {
        // Placeholders are bound in the column order of SQL_INSERT, and the document id comes from
        // the constructor rather than from the dimension.
        preparedStatement.setLong(1, documentId);
        preparedStatement.setString(2, dimension.getDimensionCode());
        preparedStatement.setString(3, dimension.getDimensionName());
        preparedStatement.setString(4, dimension.getDimensionType());
        preparedStatement.setString(5, dimension.getDimensionAdditionalCode());
        // The sixth column holds the value code for "ENUM" dimensions and the free value
        // otherwise, so an ENUM dimension stores its code, not its text. The dimension type must
        // be non-null because equals is called on it.
        if (dimension.getDimensionType().equals("ENUM")) {
            preparedStatement.setString(6, dimension.getDimensionValueCode());
        } else {
            preparedStatement.setString(6, dimension.getDimensionValueValue());
        }
        preparedStatement.setString(7, dimension.getDimensionValueDescription());
        preparedStatement.setString(8, dimension.getDimensionValueAdditionalCode());
        preparedStatement.setString(9, dimension.getDimensionValueProgramId());
        // Only queues the row; nothing reaches the database until the base class runs the batch.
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
