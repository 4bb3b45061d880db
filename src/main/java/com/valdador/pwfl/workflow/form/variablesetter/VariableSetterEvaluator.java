/*
 * Runs a variable setter declaration against an activity's context map; the call returns nothing,
 * so callers see its effect only through changed state.
 */
package com.valdador.pwfl.workflow.form.variablesetter;

import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.form.variablesetter.declaration.VariableSetterDeclaration;

public interface VariableSetterEvaluator {

	void call(VariableSetterDeclaration declaration, ActivityContextMap activityContextMap);
}
