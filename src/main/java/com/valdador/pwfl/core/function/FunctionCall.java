package com.valdador.pwfl.core.function;

/**
 * A function argument that is evaluated only when called.
 */
@FunctionalInterface
public interface FunctionCall {

	Object call();
}
