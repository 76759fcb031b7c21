/*
 * Checked exception that carries only a message string, with no cause.
 */
package com.rallera.exception;

public class ApplicationBluetoothException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApplicationBluetoothException(String msg) {
		super(msg);
	}

}
