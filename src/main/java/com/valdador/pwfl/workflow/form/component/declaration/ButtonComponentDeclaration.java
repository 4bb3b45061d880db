/*
 * Describes a component bound to form buttons, carrying its condition, its action list and an
 * optional confirmation and error that are set after construction; matchesToAction decides whether
 * the component applies to a pressed button.
 */
package com.valdador.pwfl.workflow.form.component.declaration;

import com.valdador.pwfl.workflow.component.declaration.ComponentDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ConditionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.DefinedConfirmationDeclaration;
import com.valdador.pwfl.workflow.component.declaration.DefinedErrorDeclaration;

import org.apache.commons.lang3.StringUtils;

/**
 * A component bound to a form button (action): validators and variable setters. Its action may
 * be blank (every action) or a list of action names separated by ";" or ",".
 */
public class ButtonComponentDeclaration extends ComponentDeclaration {

	private final String action;
	private DefinedConfirmationDeclaration confirmation;
	private DefinedErrorDeclaration error;

	/**
	 * The condition is stored through setCondition of the superclass, not in a field of this
	 * class.
	 */
	public ButtonComponentDeclaration(String id, ConditionDeclaration condition, String action, boolean inactive) {
		super(id, inactive);
		setCondition(condition);
		this.action = action;
	}

	public String getAction() {
		return action;
	}

	/**
	 * A blank action matches every button; otherwise each name split on ";" or "," is trimmed and
	 * compared exactly, so "accept; save" matches "save" but not "Save".
	 */
	public boolean matchesToAction(String actionName) {
		if (StringUtils.isBlank(action)) {
			return true;
		}
		for (String name : action.split("[;,]")) {
			if (name.trim().equals(actionName)) {
				return true;
			}
		}
		return false;
	}

	public DefinedConfirmationDeclaration getConfirmation() {
		return confirmation;
	}

	public void setConfirmation(DefinedConfirmationDeclaration confirmation) {
		this.confirmation = confirmation;
	}

	public DefinedErrorDeclaration getError() {
		return error;
	}

	public void setError(DefinedErrorDeclaration error) {
		this.error = error;
	}
}
