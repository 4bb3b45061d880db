/*
 * Builds an array parameter whose only value is a function call, then checks that evaluating it
 * against an integer-array definition gives a one-element array holding the converted number. The
 * registry is built directly, not taken from the application context.
 */
package com.valdador.pwfl.component;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.core.function.impl.ConvertFunctions;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.component.declaration.ArrayParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.FunctionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Evaluation of a component parameter's declared value.
 */
class EvaluableParameterTest {

	@Test
	void functionInAnArrayGivesOneElement() throws Exception {
		FunctionRegistry registry = new FunctionRegistry();
		// Without this registration "toInteger" could not be resolved by name.
		registry.register(ConvertFunctions.class);
		ArrayParameterDeclaration declaration = new ArrayParameterDeclaration();
		declaration.addValue(new ParameterValue(Types.FUNCTION,
				new FunctionDeclaration("toInteger", List.of(new ParameterValue(Types.STRING, "42")))));

		// The function's only argument is a literal, so an empty variable map is enough here.
		Argument argument = new EvaluableParameter(new ParameterDefinition<>("numbers", Types.INTEGER_ARRAY), declaration,
				new HashMap<>(), registry, null).getEvaluated();

		// The array element type follows the definition, so the string "42" arrives as a Long.
		assertArrayEquals(new Long[] { 42L }, (Long[]) argument.get());
	}
}
