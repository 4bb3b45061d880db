/*
 * Wraps a button component declaration as a variable setter declaration, copying only its id,
 * condition, action, inactive flag and parameters.
 */
package com.valdador.pwfl.workflow.form.variablesetter.declaration;

import com.valdador.pwfl.workflow.form.component.declaration.ButtonComponentDeclaration;

public class VariableSetterDeclaration extends ButtonComponentDeclaration {

    public VariableSetterDeclaration(ButtonComponentDeclaration component) {
        super(component.getId(), component.getCondition(), component.getAction(), component.isInactive());
        setParameters(component.getParameters());
    }
}
