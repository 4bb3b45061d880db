package com.valdador.pwfl.workflow.form.variablesetter;

import com.valdador.pwfl.workflow.component.InvocableComponent;

/**
 * A component that changes the activity's variables when a form button is used.
 */
public interface VariableSetter extends InvocableComponent {
}
