package com.cybevo.saldeo.sync.provider.commons.exceptions;

/**
 * A provider can't be created: a required setting is missing or its driver can't be loaded.
 */
public class ProviderInitializationException extends Exception {

	private static final long serialVersionUID = -1305985164434387524L;

	public ProviderInitializationException(final String message) {
		super(message);
	}

	public ProviderInitializationException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
