package com.valdador.pwfl.util;

import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Helpers for maps in streams.
 */
public final class Maps {

	private Maps() {
	}

	// Turns a two-argument function of key and value into a function of the entry,
	// e.g. entrySet().stream().map(entryFold(CertificateDto::new))
	public static <K, V, R> Function<Map.Entry<K, V>, R> entryFold(BiFunction<? super K, ? super V, ? extends R> function) {
		return entry -> function.apply(entry.getKey(), entry.getValue());
	}
}
