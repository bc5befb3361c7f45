package com.cybevo.saldeo.sync.provider.xl.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Holds the one statement and result set of a single XlStatementCallback.execute, which closes
 * both when the callback ends. Both start null.
 */
public class StatementContext {

    private PreparedStatement preparedStatement;

    private ResultSet resultSet;

    public PreparedStatement getPreparedStatement() {
        return preparedStatement;
    }

    /**
     * Replaces the stored statement without closing the previous one.
     */
    public void setPreparedStatement(PreparedStatement preparedStatement) {
        this.preparedStatement = preparedStatement;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    /**
     * Replaces the stored result set without closing the previous one.
     */
    public void setResultSet(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

}
