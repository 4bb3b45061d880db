package com.valdador.pwfl.component.exception;

/** A declaration names a component that is not registered. */
public class ComponentNotRegisteredException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ComponentNotRegisteredException(String message) {
		super(message);
	}
}
