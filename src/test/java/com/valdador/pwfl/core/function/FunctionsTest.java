package com.valdador.pwfl.core.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.component.EvaluableFunction;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.test.WebAppTestBase;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.component.declaration.FunctionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Expression functions: the conditional ifFn* and the to* conversions, found by the program's function registry
 * and evaluated as a component parameter's function is.
 */
class FunctionsTest extends WebAppTestBase {

	private static ParameterValue function(String name, ParameterValue... arguments) {
		return new ParameterValue(Types.FUNCTION, new FunctionDeclaration(name, List.of(arguments)));
	}

	@Test
	void theChosenBranchIsEvaluatedAndConverted() {
		FunctionRegistry registry = SpringContext.getBean(FunctionRegistry.class);
		// the branch not chosen would fail: "x" is no number
		ParameterValue ifFn = function("ifFnString", new ParameterValue(Types.BOOLEAN, false),
				function("toString", function("toInteger", new ParameterValue(Types.STRING, "x"))),
				function("toString", function("toInteger", new ParameterValue(Types.STRING, "42"))));

		Object value = new EvaluableFunction((FunctionDeclaration) ifFn.getValue(), new HashMap<>(), null,
				Types.STRING, registry).getEvaluatedValue();

		assertEquals("42", value);
	}
}
