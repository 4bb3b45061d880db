/*
 * Holds the declaration of an application component: the id and inactive flag kept by
 * ComponentDeclaration, plus an error handler declaration fixed at construction.
 */
package com.valdador.pwfl.workflow.application.declaration;

import com.valdador.pwfl.workflow.component.declaration.ComponentDeclaration;

public class ApplicationDeclaration extends ComponentDeclaration {

	private final ApplicationErrorHandlerDeclaration errorHandler;
	
	public ApplicationDeclaration(String id, ApplicationErrorHandlerDeclaration errorHandler, boolean inactive) {
		super(id, inactive);
		this.errorHandler = errorHandler;
	}

	public ApplicationErrorHandlerDeclaration getErrorHandler() {
		return errorHandler;
	}

}
