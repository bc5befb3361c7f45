/*
 * Base for statement callbacks that run a synchronization query and tell whether source data
 * changed since the last run. Subclasses supply the query, a probe query and a logger; the helpers
 * merge update time, last id and an MD5 of the rows into new provider parameters.
 */
package com.cybevo.saldeo.sync.provider.optima.util;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class OptimaStatementSynchronizedQueryCallback<K> extends OptimaStatementCallback<K> implements CheckConnectionCommand {
	
	/**
	 * Parameter key under which the hash of the previous result is kept between runs.
	 */
	public static final String MD5_LAST = "md5Last";
	
	protected abstract K callback() throws SQLException, OptimaProviderException;
	
	protected abstract String getQueryToCheckConnection();

	@Override
	public void checkConnection(Connection connection, String companyProgramId) throws SQLException{ 
		// Only execution matters; rows are ignored and SQL errors propagate.
		String query = getQueryToCheckConnection(); 
		// Closing the statement closes its result set too.
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.executeQuery();
		}
	} 	
	
	
	/**
	 * Fills result from the new lastUpdate, lastId and hash, falling back to the values in
	 * parameters, and returns true when the run found nothing new; parameters may be null.
	 */
	protected boolean updateParameters(ProviderParameters result, Date lastUpdate, Long lastId, String newMd5, ProviderParameters parameters) {
		boolean clean = true;
		
		if(lastUpdate == null) {
			result.setLastUpdate(parameters != null ? parameters.getLastUpdate() : null);
		} else {
			// The time is stored as epoch milliseconds and is unchanged only if the stored string
			// equals it.
			if(parameters != null && StringUtils.isNotBlank(parameters.getLastUpdate())) {
				result.setLastUpdate(Long.toString(lastUpdate.getTime()));
				if(!parameters.getLastUpdate().equals(Long.toString(lastUpdate.getTime()))) { 
					clean = false;
				}
			} else {
				result.setLastUpdate(Long.toString(lastUpdate.getTime()));
				clean = false;
			}
		}
		
		if(lastId == null) { 
			result.setLastId(parameters != null ? parameters.getLastId() : null);
		} else {
			if(parameters != null && StringUtils.isNotBlank(parameters.getLastId())) {
				// A non-numeric stored id makes this throw NumberFormatException. Example: stored
				// 100, new 105 stores 105 and stays clean; new 90 keeps 100 but marks a change.
				Long id = Long.valueOf(parameters.getLastId());
				int compareTo = lastId.compareTo(id);
				
				if(compareTo >= 1) {
					result.setLastId(String.valueOf(lastId));
				} else if (compareTo == 0) {
					result.setLastId(String.valueOf(parameters.getLastId()));
				} else {
					result.setLastId(String.valueOf(parameters.getLastId()));
					clean = false;
				}

			} else {
				clean = false; 
				result.setLastId(String.valueOf(lastId));
			}
		}
		
		// Without a new hash the stored one is carried over and the run is treated as changed.
		if(newMd5 == null) { 
			clean = false;
			result.put(MD5_LAST, parameters != null && parameters.get(MD5_LAST) != null ? parameters.get(MD5_LAST) : null);
		} else if(parameters != null && parameters.get(MD5_LAST) != null) {
			String lastMd5 = parameters.get(MD5_LAST);
			result.getParameters().put(MD5_LAST, newMd5);
			if(!newMd5.equals(lastMd5)) {
				clean = false;
			}
		} else { 
			result.getParameters().put(MD5_LAST, newMd5);
			clean = false;	
		}
	
		return clean;
	} 
	
	protected void logParameters(String companyProgramId, String prefixMessage, ProviderParameters parameters){
		// Builds the message only when debug is on, as "id; prefix; key: [value], ...".
		if(getLogger().isDebugEnabled()) { 
			if(parameters != null) { 
				StringBuilder sb = new StringBuilder(); 
				for(Map.Entry<String, String> e : parameters.getParameters().entrySet()) { 
					sb.append(e.getKey()+": [" + e.getValue() + "], ");
				} 
				getLogger().debug(companyProgramId + "; " + prefixMessage + "; " + sb.toString());
			}else{ 
				getLogger().debug(companyProgramId + "; " + prefixMessage + "; ProviderParameters is null");
			}
		}
	} 
	
	
	
	protected String countHash(StringBuilder resultStringBuilder) {
		String hashtext = null;
		try {
			String input = resultStringBuilder.toString();
			// Inputs shorter than two characters yield null, as do encoding or algorithm errors,
			// which are only logged.
			if(input.length()>1) {
				
			byte[] bytesOfMessage;
				bytesOfMessage = input.getBytes("UTF-8");
			MessageDigest md;
				md = MessageDigest.getInstance("MD5");
			byte[] thedigest = md.digest(bytesOfMessage);
			// Leading zeros vanish in base 16, so the hash text can be shorter than 32 characters.
			BigInteger bigInt = new BigInteger(1,thedigest);
			hashtext = bigInt.toString(16);
			}
		} catch (UnsupportedEncodingException e) {
			getLogger().error("Unable to count md5 " + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			getLogger().error("Unable to count md5 " + e.getMessage(), e);
		}
		
		return hashtext;
	}
	
}
