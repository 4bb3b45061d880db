package com.valdador.pwfl.workflow.component.declaration;

/**
 * The declared value of a component parameter: a single value or an array of values.
 */
public abstract class ParameterDeclaration {

	public abstract boolean isArray();

	/** A {@link ParameterValue}, or a List of them for an array. */
	public abstract Object getValue();

	public abstract void addValue(ParameterValue value);
}
