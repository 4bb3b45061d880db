package com.valdador.pwfl.workflow.application.declaration;

import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;

import java.util.Map;

/**
 * What to do when an application component fails: the id of the handler and its parameters.
 */
public class ApplicationErrorHandlerDeclaration {

	private final String id;
	private final Map<String, ParameterDeclaration> parameters;

	public ApplicationErrorHandlerDeclaration(String id, Map<String, ParameterDeclaration> parameters) {
		this.id = id;
		this.parameters = parameters;
	}

	public String getId() {
		return id;
	}

	public Map<String, ParameterDeclaration> getParameters() {
		return parameters;
	}
}
