/*
 * Checked exception with just a message; UserService.login declares it.
 */
package com.adobe.pms.service.exception;

public class UnauthorizedUserException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnauthorizedUserException(String message) {
		super(message);
	}
}
