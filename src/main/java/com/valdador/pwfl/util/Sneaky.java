package com.valdador.pwfl.util;

/**
 * Runs code that throws checked exceptions where only unchecked ones may pass (e.g. inside a lambda); the exception
 * is thrown on unchanged, not wrapped.
 */
public final class Sneaky {

	private Sneaky() {
	}

	@FunctionalInterface
	public interface ThrowingRunnable {
		void run() throws Throwable;
	}

	public static void throwing(ThrowingRunnable runnable) {
		try {
			runnable.run();
		} catch (Throwable t) {
			throw Sneaky.<RuntimeException> rethrow(t);
		}
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> E rethrow(Throwable t) throws E {
		throw (E) t;
	}
}
