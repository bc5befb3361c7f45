package com.cybevo.saldeo.sync.provider.commons.exceptions;

/**
 * A provider operation failed. Besides its message it carries a display message for the user,
 * which keeps a general default text until setDisplayMessage replaces it.
 */
public class ProviderOperationException extends Exception {

	private static final long serialVersionUID = 3473158011526218412L;

	private static final String DEFAULT_DISPLAY_MESSAGE = "Wystąpił błąd podczas odczytu danych z programu.";

	private String displayMessage = DEFAULT_DISPLAY_MESSAGE;

	public ProviderOperationException() {
		super();
	}

	public ProviderOperationException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public ProviderOperationException(final Throwable cause) {
		super(cause);
	}

	public String getDisplayMessage() {
		return displayMessage;
	}

	public void setDisplayMessage(final String displayMessage) {
		this.displayMessage = displayMessage;
	}
}
