/*
 * Wraps a button component declaration as a validator declaration, copying its id, condition,
 * action, inactive flag, parameters, confirmation and error.
 */
package com.valdador.pwfl.workflow.form.validator.declaration;

import com.valdador.pwfl.workflow.form.component.declaration.ButtonComponentDeclaration;

public class ValidatorDeclaration extends ButtonComponentDeclaration {

    /**
     * The confirmation and error are copied as well, because ValidatorEvaluatorImpl evaluates
     * both.
     */
    public ValidatorDeclaration(ButtonComponentDeclaration component) {
        super(component.getId(), component.getCondition(), component.getAction(), component.isInactive());
        setParameters(component.getParameters());
        setConfirmation(component.getConfirmation());
        setError(component.getError());
    }
}
