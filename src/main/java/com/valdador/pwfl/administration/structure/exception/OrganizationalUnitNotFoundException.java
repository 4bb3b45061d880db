/*
 * Checked exception for an organisational unit that cannot be found; it carries only a message.
 */
package com.valdador.pwfl.administration.structure.exception;

public class OrganizationalUnitNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public OrganizationalUnitNotFoundException(String message) {
		super(message);
	}
}
