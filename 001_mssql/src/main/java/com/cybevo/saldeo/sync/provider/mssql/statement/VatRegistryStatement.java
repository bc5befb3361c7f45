/*
 * Supplies VatRegistry rows to the InsertStatement base: the insert SQL into
 * document_vat_registries of the saldeo database, a logger, and a per-item binding. Each binding
 * fills the five placeholders and adds one batch entry, with the same document id on every row.
 */
package com.cybevo.saldeo.sync.provider.mssql.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.document.VatRegistry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VatRegistryStatement extends InsertStatement<VatRegistry> {

	public static final Logger LOG = LoggerFactory.getLogger(VatRegistryStatement.class);

	private static final String SQL_INSERT =
			"INSERT INTO saldeo.dbo.document_vat_registries (vat_rate, vat_label, netto, vat, document_id) VALUES (?,?,?,?,?)";

	public VatRegistryStatement(Connection con, Long documentId, List<VatRegistry> registers) {
		super(con, documentId, registers);
	}

	@Override
	protected void callback(PreparedStatement preparedStatement, VatRegistry vr, Long documentId)
			throws SQLException {
		preparedStatement.setBigDecimal(1, vr.getRateValue());
		preparedStatement.setString(2, vr.getRateLabel());
		preparedStatement.setBigDecimal(3, vr.getNetto());
		preparedStatement.setBigDecimal(4, vr.getVat());
		// Unboxing the Long means a null documentId throws NullPointerException here.
		preparedStatement.setLong(5, documentId);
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
