package com.valdador.pwfl.workflow.component.declaration;

import java.util.ArrayList;
import java.util.List;

/**
 * A declared function call: the function name and its argument values (constants, variables or
 * nested functions).
 */
public class FunctionDeclaration {

	private final String name;
	private final List<ParameterValue> arguments;

	public FunctionDeclaration(String name, List<ParameterValue> arguments) {
		this.name = name;
		this.arguments = arguments != null ? arguments : new ArrayList<ParameterValue>();
	}

	public String getName() {
		return name;
	}

	public List<ParameterValue> getArguments() {
		return arguments;
	}

	@Override
	public String toString() {
		return name + arguments;
	}
}
