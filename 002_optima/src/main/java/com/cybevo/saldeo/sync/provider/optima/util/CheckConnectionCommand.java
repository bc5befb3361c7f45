/*
 * Contract for probing a JDBC connection for a company program id, reporting failure as
 * SQLException.
 */
package com.cybevo.saldeo.sync.provider.optima.util;

import java.sql.Connection;
import java.sql.SQLException;

public interface CheckConnectionCommand {
	public void checkConnection(Connection connection, String companyProgramId) throws SQLException ;
}
