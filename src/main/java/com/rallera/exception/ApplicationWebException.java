package com.rallera.exception;

/**
 * Exception thrown when there are problems communicating over the web (not bluetooth).
 */
public class ApplicationWebException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the message is kept; no underlying cause is chained.
	 */
	public ApplicationWebException(String msg) {
		super(msg);
	}

}
