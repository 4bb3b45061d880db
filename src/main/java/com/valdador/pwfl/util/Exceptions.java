package com.valdador.pwfl.util;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Runs code that may throw checked exceptions where a lambda cannot declare them.
 */
public final class Exceptions {

	@FunctionalInterface
	public interface ThrowingRunnable {
		void run() throws Exception;
	}

	@FunctionalInterface
	public interface ThrowingSupplier<T> {
		T get() throws Exception;
	}

	private Exceptions() {
	}

	/**
	 * The value of the action, or the fallback's value when the action throws.
	 */
	public static <T> T silent(ThrowingSupplier<T> action, Supplier<T> fallback) {
		try {
			return action.get();
		} catch (Exception e) {
			return fallback.get();
		}
	}

	/**
	 * True when the action ends without an exception.
	 */
	public static boolean safe(ThrowingRunnable action) {
		try {
			action.run();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Runs the action; a checked exception is rethrown wrapped by the given function, an unchecked one as it is.
	 */
	public static void rethrow(ThrowingRunnable action, Function<Exception, ? extends RuntimeException> wrapper) {
		try {
			action.run();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw wrapper.apply(e);
		}
	}

	/**
	 * The value of the action; any exception it throws passes on undeclared.
	 */
	public static <T> T sneakyThrows(ThrowingSupplier<T> action) {
		try {
			return action.get();
		} catch (Exception e) {
			throw Exceptions.<RuntimeException>sneaky(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <E extends Exception> E sneaky(Exception e) throws E {
		throw (E) e;
	}
}
