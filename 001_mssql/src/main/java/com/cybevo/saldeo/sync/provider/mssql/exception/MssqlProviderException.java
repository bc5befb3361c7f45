/*
 * Checked exception for failures in the MSSQL provider's queries, carrying an optional display
 * message alongside the standard message and cause.
 */
package com.cybevo.saldeo.sync.provider.mssql.exception;

/**
 * Exception dedicated for MSSQL virtual provider operations.
 */
public class MssqlProviderException extends Exception{

	private static final long serialVersionUID = -2044220096679873078L;

	/**
	 * Optional display message
	 */
	private String displayMessage;
	
	public MssqlProviderException(){
		super();
	}
	
	public MssqlProviderException(final String message, final Throwable cause){
		super(message, cause);
	}
	
	public MssqlProviderException(final String message){
		super(message);
	}
	
	public MssqlProviderException(final Throwable cause){
		super(cause);
	}

	public String getDisplayMessage() {
		return displayMessage;
	}

	/**
	 * No constructor sets the display message, so it stays null until this setter is called.
	 */
	public void setDisplayMessage(final String displayMessage) {
		this.displayMessage = displayMessage;
	}
}
