package com.cybevo.saldeo.sync.provider.commons.exceptions;

/**
 * The version of the source program can't be read.
 */
public class VersionUnavailableException extends Exception {

	private static final long serialVersionUID = 8764402939925110734L;

	public VersionUnavailableException(final Throwable cause) {
		super(cause);
	}
}
