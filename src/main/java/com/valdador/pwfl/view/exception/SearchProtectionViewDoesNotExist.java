package com.valdador.pwfl.view.exception;

/**
 * No share of a view has the requested id.
 */
public class SearchProtectionViewDoesNotExist extends RuntimeException {

	public SearchProtectionViewDoesNotExist(String message) {
		super(message);
	}
}
