/*
 * Runs a validator declaration against an activity's context map; the call returns nothing, so its
 * outcome must be observed elsewhere.
 */
package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.form.validator.declaration.ValidatorDeclaration;

public interface ValidatorEvaluator {

	void call(ValidatorDeclaration declaration, ActivityContextMap contextMap);
}
