/*
 * Checked exception raised by unit validation when another unit already has the symbol.
 */
package com.valdador.pwfl.administration.structure.exception;

public class OrganizationalUnitAlreadyExistException extends Exception {

	private static final long serialVersionUID = 1L;

	public OrganizationalUnitAlreadyExistException(String message) {
		super(message);
	}
}
