package com.valdador.pwfl.workflow.component.declaration;

/**
 * A component's condition: a function that must yield true.
 */
public class ConditionDeclaration {

	private final FunctionDeclaration declaration;

	public ConditionDeclaration(FunctionDeclaration declaration) {
		this.declaration = declaration;
	}

	public FunctionDeclaration getDeclaration() {
		return declaration;
	}
}
