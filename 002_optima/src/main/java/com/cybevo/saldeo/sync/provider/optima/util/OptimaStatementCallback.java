/*
 * Runs a subclass's JDBC work and then closes the statement and result set the subclass stored in
 * the shared fields, wrapping SQL errors in OptimaProviderException.
 */
package com.cybevo.saldeo.sync.provider.optima.util;

import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;

public abstract class OptimaStatementCallback<K> {
	
	/**
	 * Subclasses assign these inside callback so execute can close them; left null, nothing is
	 * closed.
	 */
	protected PreparedStatement ps = null; 
	protected ResultSet resultSet = null;

	public OptimaStatementCallback() {}

	public K execute() throws OptimaProviderException { 
		getLogger().debug("create jdbc statement"); 
		try { 
			return callback();
		}catch(SQLException e){ 
			getLogger().error("Optima callback SqlException ", e); 
			throw new OptimaProviderException(e);
		}finally{ 
			try { 
				if(resultSet != null) { resultSet.close();} 
				if(ps != null) { ps.close(); }
				getLogger().debug("close jdbc statement"); 
			} catch (SQLException e) { 
				getLogger().error("Unable to close prepareStatement or resultSet.", e); 
			} 
		} 
	} 
	
	protected abstract K callback() throws SQLException, OptimaProviderException;
	
	protected abstract Logger getLogger(); 
}
