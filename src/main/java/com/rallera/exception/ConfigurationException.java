/*
 * Checked exception built from a detail message alone, with a fixed serialVersionUID.
 */
package com.rallera.exception;

public class ConfigurationException extends Exception {

	public ConfigurationException(String detailMessage) {
		super(detailMessage);
	}

	private static final long serialVersionUID = -4094720276755108378L;

}
