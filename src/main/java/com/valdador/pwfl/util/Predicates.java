package com.valdador.pwfl.util;

import java.util.function.Predicate;

/**
 * Helpers for predicates in streams.
 */
public final class Predicates {

	private Predicates() {
	}

	// The negation of the predicate, e.g. filter(not(Mismatch::isMandatory))
	public static <T> Predicate<T> not(Predicate<T> predicate) {
		return predicate.negate();
	}
}
