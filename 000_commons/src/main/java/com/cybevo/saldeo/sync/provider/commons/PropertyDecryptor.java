package com.cybevo.saldeo.sync.provider.commons;

/**
 * Turns a setting as the host stores it into its clear value. How the host encrypts db.password
 * is not part of this project, so the value is returned as it is given; null stays null.
 */
public final class PropertyDecryptor {

	private PropertyDecryptor() {
	}

	public static String decrypt(String value) {
		return value;
	}
}
