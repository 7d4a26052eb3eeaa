/*
 * Unchecked counterpart carrying only a message, so callers need not declare it.
 */
package com.adobe.pms.service.exception;

public class PMTRunTimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PMTRunTimeException(String message) {
		super(message);
	}
}
