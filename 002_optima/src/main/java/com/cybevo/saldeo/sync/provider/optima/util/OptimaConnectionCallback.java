/*
 * Opens a read-only JDBC connection from the stored parameters, passes it to the subclass's
 * callback and closes it afterwards, returning the callback's result. execute owns the
 * connection's lifetime, so callbacks must not keep it after returning.
 */
package com.cybevo.saldeo.sync.provider.optima.util;

import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaConnectionParameter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OptimaConnectionCallback<K> {
	private static Logger LOG = LoggerFactory.getLogger(OptimaConnectionCallback.class);	
	protected OptimaConnectionParameter connParam; 
	
	public OptimaConnectionCallback(OptimaConnectionParameter connParam){
		this.connParam = connParam; 
	}  
	
	public K execute() throws OptimaProviderException{ 
		Connection con = null; 
		try{ 
			// Windows authentication passes only the URL; otherwise user and password go along.
			if (connParam.isUseWindowsAuthentication()) { 
				con = DriverManager.getConnection(connParam.getConnectionUrl()); 
			} else { 
				con = DriverManager.getConnection(connParam.getConnectionUrl(), connParam.getUser(), connParam.getPassword()); 
			} 
			LOG.debug("create jdbc connection for " + connParam.getConnectionUrl());
			con.setReadOnly(true); 
			return callback(con);
		}catch(SQLException e){ 
			LOG.error("Unable to create jdbc connection.", e); 
			throw new OptimaProviderException("Unable to create jdbc connection.", e);
		}finally{ 
			if(con != null){ 
				try { 
					con.close(); 
					LOG.debug("close jdbc connection for " + connParam.getConnectionUrl());
				} catch (SQLException e) { 
					LOG.error("Unable to close jdbc connection.", e); 
					throw new OptimaProviderException("Unable to close jdbc connection", e);
				} 
			} 
		}
	}  

	protected abstract K callback(Connection conn) throws OptimaProviderException; 
}
