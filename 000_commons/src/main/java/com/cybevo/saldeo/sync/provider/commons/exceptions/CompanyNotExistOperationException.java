package com.cybevo.saldeo.sync.provider.commons.exceptions;

/**
 * The company's database has been removed or can't be reached.
 */
public class CompanyNotExistOperationException extends ProviderOperationException {

	private static final long serialVersionUID = -6517440416530962875L;

	public CompanyNotExistOperationException() {
		super();
	}
}
