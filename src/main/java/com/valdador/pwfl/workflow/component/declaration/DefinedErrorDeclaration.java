/*
 * Wraps the one parameter declaration of a validator's error text, fixed at construction and only
 * read afterwards.
 */
package com.valdador.pwfl.workflow.component.declaration;

/**
 * The declared error text of a validator.
 */
public class DefinedErrorDeclaration {

	private final ParameterDeclaration errorDeclaration;

	public DefinedErrorDeclaration(ParameterDeclaration errorDeclaration) {
		this.errorDeclaration = errorDeclaration;
	}

	public ParameterDeclaration getErrorDeclaration() {
		return errorDeclaration;
	}
}
