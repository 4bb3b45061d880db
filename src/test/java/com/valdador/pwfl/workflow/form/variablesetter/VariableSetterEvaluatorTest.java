package com.valdador.pwfl.workflow.form.variablesetter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.test.WebAppTestBase;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.AcceptanceContext;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.declaration.ConditionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;
import com.valdador.pwfl.workflow.component.declaration.SingleParameterDeclaration;
import com.valdador.pwfl.workflow.form.component.declaration.ButtonComponentDeclaration;
import com.valdador.pwfl.workflow.form.variablesetter.declaration.VariableSetterDeclaration;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Component evaluation: a variable setter declared on a form button is evaluated (its arguments from a text and
 * a variable of the task) and run for its action only. The evaluators have no caller in the repository (the form
 * acceptance that would call them is missing), so they are called in the running program's Spring context.
 */
class VariableSetterEvaluatorTest extends WebAppTestBase {

	@AfterEach
	void leave() {
		AcceptanceContext.deactivate();
	}

	private static VariableSetterDeclaration declaration(String action) {
		ButtonComponentDeclaration button = new ButtonComponentDeclaration(UpperCaseSetter.ID, (ConditionDeclaration) null,
				action, false);
		Map<String, ParameterDeclaration> parameters = new LinkedHashMap<>();
		parameters.put("target", new SingleParameterDeclaration(new ParameterValue(Types.STRING, "customer")));
		parameters.put("value", new SingleParameterDeclaration(new ParameterValue(Types.VARIABLE, "name")));
		button.setParameters(parameters);
		return new VariableSetterDeclaration(button);
	}

	@Test
	void theSetterOfTheUsedButtonChangesTheTaskVariables() {
		Map<String, Variable> variables = new LinkedHashMap<>();
		variables.put("customer", new Variable("customer", Types.STRING, "", false));
		variables.put("name", new Variable("name", Types.STRING, "acme", false));
		ActivityContextMap context = new ActivityContextMap("p", "a", variables);
		VariableSetterEvaluator evaluator = SpringContext.getBean(VariableSetterEvaluator.class);
		AcceptanceContext.activate("accept");

		evaluator.call(declaration("reject"), context);
		assertEquals("", variables.get("customer").getValue());
		evaluator.call(declaration("accept"), context);
		assertEquals("ACME", variables.get("customer").getValue());
	}
}
