package com.valdador.pwfl.component;

/**
 * Result of a component's condition; only Boolean.TRUE fulfils it.
 */
public class Condition {

	private final Object value;

	public Condition(Object value) {
		this.value = value;
	}

	public boolean isFulfilled() {
		return Boolean.TRUE.equals(value);
	}
}
