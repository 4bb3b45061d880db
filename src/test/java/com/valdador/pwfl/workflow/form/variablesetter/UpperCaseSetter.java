package com.valdador.pwfl.workflow.form.variablesetter;

import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.ContextVariables;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Test data for a variable setter as a plugin would add one, found by the program's component scan on the
 * test class path. It sets the variable named by "target" to its "value" in upper case.
 */
@Component
public class UpperCaseSetter implements VariableSetter {

	public static final String ID = "th-upper-case-setter";

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public String getName() {
		return "Upper case";
	}

	@Override
	public String getDescription() {
		return "Sets a variable to a text in upper case";
	}

	@Override
	public List<ParameterDefinition<?>> getParameters() {
		return Arrays.asList(new ParameterDefinition<>("target", Types.STRING),
				new ParameterDefinition<>("value", Types.STRING));
	}

	@Override
	public void invoke(Parameters parameters, ActivityContextMap contextMap, ContextVariables contextVariables) {
		contextMap.getVariables().get((String) parameters.get("target"))
				.setValue(((String) parameters.get("value")).toUpperCase());
	}
}
