/*
 * Holds the message and title declarations of a validator's confirmation; both are set once in the
 * constructor and only read afterwards, and the constructor accepts null for either.
 */
package com.valdador.pwfl.workflow.component.declaration;

/**
 * The declared confirmation (message and title) of a validator.
 */
public class DefinedConfirmationDeclaration {

	private final ParameterDeclaration messageDeclaration;
	private final ParameterDeclaration titleDeclaration;

	public DefinedConfirmationDeclaration(ParameterDeclaration messageDeclaration,
			ParameterDeclaration titleDeclaration) {
		this.messageDeclaration = messageDeclaration;
		this.titleDeclaration = titleDeclaration;
	}

	public ParameterDeclaration getMessageDeclaration() {
		return messageDeclaration;
	}

	public ParameterDeclaration getTitleDeclaration() {
		return titleDeclaration;
	}
}
