/*
 * Records which ProviderOperation values a provider serves. The varargs factory delegates to the
 * Collection factory, which copies the values into the set.
 */
package com.cybevo.saldeo.sync.provider.commons.domain.common;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/**
 * The operations a provider serves; built without any, it serves none.
 */
public class ProviderSupportOperation {

	/**
	 * EnumSet keeps the operations in enum declaration order. Duplicates collapse, and addAll
	 * throws NullPointerException if the input contains a null.
	 */
	private final Set<ProviderOperation> operations = EnumSet.noneOf(ProviderOperation.class);

	public static ProviderSupportOperation newInstance(ProviderOperation... operations) {
		// With no arguments the list is empty, which gives an object serving no operations.
		return newInstance(Arrays.asList(operations));
	}

	public static ProviderSupportOperation newInstance(Collection<ProviderOperation> operations) {
		ProviderSupportOperation providerSupportOperation = new ProviderSupportOperation();
		providerSupportOperation.operations.addAll(operations);
		return providerSupportOperation;
	}

	/**
	 * Returns the field itself, not a copy, so changes made through it alter this object.
	 */
	public Set<ProviderOperation> getOperations() {
		return operations;
	}
}
