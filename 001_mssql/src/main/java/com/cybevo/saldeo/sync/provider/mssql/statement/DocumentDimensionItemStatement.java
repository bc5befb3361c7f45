/*
 * Writes the dimensions of one document item into saldeo.dbo.document_dimensions_items. The base
 * InsertStatement receives the connection, item id and list of dimensions. For a single dimension,
 * callback fills the nine placeholders and queues the row with addBatch, so nothing is written
 * until the batch is executed.
 */
package com.cybevo.saldeo.sync.provider.mssql.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.document.DocumentDimension;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentDimensionItemStatement extends InsertStatement<DocumentDimension> {

	public static final Logger LOG = LoggerFactory.getLogger(DocumentDimensionItemStatement.class);

	/**
	 * The target table is in the fixed saldeo database, not in a company database; the nine
	 * columns match parameter indexes 1 to 9.
	 */
	private static final String SQL_INSERT = "INSERT INTO saldeo.dbo.document_dimensions_items "
			+ "(item_id, dimension_code, dimension_name, dimension_type, dimension_additional_code, dimension_value, "
			+ "dimension_value_description, dimension_value_additional_code, dimension_value_program_id) "
			+ "VALUES (?,?,?,?,?,?,?,?,?)";

	public DocumentDimensionItemStatement(Connection con, Long itemId,
			List<DocumentDimension> parameters) {
		super(con, itemId, parameters);

	}

	@Override
	protected void callback(PreparedStatement preparedStatement, DocumentDimension dimension, Long elementId)
			throws SQLException {

		// elementId fills item_id, linking every dimension row to its document item.
		preparedStatement.setLong(1, elementId);
		preparedStatement.setString(2, dimension.getDimensionCode());
		preparedStatement.setString(3, dimension.getDimensionName());
		preparedStatement.setString(4, dimension.getDimensionType());
		preparedStatement.setString(5,
				dimension.getDimensionAdditionalCode());

		// ENUM dimensions store the value code, while other types store the raw value;
		// getDimensionType must not be null here, since equals is called on it.
		if (dimension.getDimensionType().equals("ENUM")) {
			preparedStatement.setString(6,
					dimension.getDimensionValueCode());
		} else {
			preparedStatement.setString(6,
					dimension.getDimensionValueValue());
		}

		preparedStatement.setString(7,
				dimension.getDimensionValueDescription());

		preparedStatement.setString(8,
				dimension.getDimensionValueAdditionalCode());

		preparedStatement.setString(9,
				dimension.getDimensionValueProgramId());

		// The row is queued and sent to the database only when the batch is executed.
		preparedStatement.addBatch();
	}

	@Override
	protected String getSqlInsert() {
		return SQL_INSERT;
	}

	@Override
	protected Logger getLog() {
		return LOG;
	}
}
