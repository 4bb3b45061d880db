package com.valdador.pwfl.util.exception;

/**
 * A required property of an object to be saved is empty. getProperty names it (for example "name" or "symbol").
 */
public class EmptyPropertyException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String property;

	public EmptyPropertyException(String property) {
		super("Pole [" + property + "] nie może być puste");
		this.property = property;
	}

	public String getProperty() {
		return property;
	}
}
