package com.valdador.pwfl.workflow.component;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;

/**
 * A component that is called with evaluated parameters against an activity's variables.
 */
public interface InvocableComponent extends ComponentDefinition {

	void invoke(Parameters parameters, ActivityContextMap contextMap, ContextVariables contextVariables);
}
