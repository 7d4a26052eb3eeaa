/*
 * Checked exception carrying only a message, thrown by service methods on failure.
 */
package com.adobe.pms.service.exception;

public class PMTGenericException extends Exception {

	private static final long serialVersionUID = 1L;

	public PMTGenericException(String message) {
		super(message);
	}
}
