/*
 * Base for inserting a list of child records that all belong to one parent id. A subclass supplies
 * the INSERT SQL, a logger, and a callback that binds one element's values into the prepared
 * statement. execute sends every element in one batch, while executeAndGenerateKeys runs the
 * insert once per element and collects the generated keys. Both close the statement in a finally
 * block and only log a failure to close, so the call's own result or exception is kept.
 */
package com.cybevo.saldeo.sync.provider.mssql.statement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public abstract class InsertStatement<T> {

    private Connection con;

    private Long itemId;

    private List<T> list;

    public InsertStatement(Connection con, Long itemId, List<T> list) {
        this.con = con;
        this.itemId = itemId;
        this.list = list;
    }

    /**
     * Returns the per-row update counts from executeBatch in list order. The list must not be
     * null, since the for-each loop would throw NullPointerException.
     */
    public int[] execute() throws SQLException {
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = con.prepareStatement(getSqlInsert());
            for (T t : list) {
                callback(preparedStatement, t, itemId);
            }
            return preparedStatement.executeBatch();
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (SQLException e) {
                    getLog().error("Unable to close prepare statement.");
                }
            }
        }
    }

    /**
     * Each element is executed on its own so its generated key can be read right away. An insert
     * that yields no key adds nothing, so the returned list can be shorter than the input.
     */
    public List<Long> executeAndGenerateKeys() throws SQLException {
        PreparedStatement preparedStatement = null;
        ResultSet itemKey = null;
        List<Long> generateKeys = new ArrayList<>();
        try {
            preparedStatement = con.prepareStatement(getSqlInsert(), Statement.RETURN_GENERATED_KEYS);
            for (T t : list) {
                callback(preparedStatement, t, itemId);
                preparedStatement.executeUpdate();
                itemKey = preparedStatement.getGeneratedKeys();
                if (itemKey != null && itemKey.next()) {
                    generateKeys.add(itemKey.getLong(1));
                }
            }
            return generateKeys;

        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (SQLException e) {
                    getLog().error("Unable to close prepare statement.");
                }
            }
        }
    }

    protected abstract void callback(PreparedStatement preparedStatement, T item, Long itemId) throws SQLException;

    protected abstract String getSqlInsert();

    protected abstract Logger getLog();
}
