/*
 * Calls the ValidatorEvaluator bean directly with a validator declared on a button, then reads
 * what the evaluation wrote into the ValidationContext reached through static calls. It checks
 * three values in turn: one that passes, one that fails, and one that makes the evaluation throw.
 * A context must be activated before each validate call, because the results are read back from
 * ValidationContext.current().
 */
package com.valdador.pwfl.workflow.form.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.test.WebAppTestBase;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.declaration.ConditionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.DefinedConfirmationDeclaration;
import com.valdador.pwfl.workflow.component.declaration.DefinedErrorDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;
import com.valdador.pwfl.workflow.component.declaration.SingleParameterDeclaration;
import com.valdador.pwfl.workflow.form.component.declaration.ButtonComponentDeclaration;
import com.valdador.pwfl.workflow.form.validator.declaration.ValidatorDeclaration;
import com.valdador.pwfl.workflow.form.validator.error.ValidatorEvaluatorException;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Component evaluation, form validators: the declared error text is handed to the validator, which reports on
 * the validation context; a validator that fails is reported with its id and the cause, and the failure goes on.
 */
class ValidatorEvaluatorTest extends WebAppTestBase {

	@AfterEach
	void leave() {
		// JUnit runs this after every test, including failed ones, so errors collected in the
		// statically reached context do not carry over into other tests.
		ValidationContext.deactivate();
	}

	/**
	 * Wraps a literal as a STRING-typed parameter, used for the confirmation and error texts.
	 */
	private static SingleParameterDeclaration text(String text) {
		return new SingleParameterDeclaration(new ParameterValue(Types.STRING, text));
	}

	/**
	 * The button's component id is RequiredValidator.ID, so the declaration names that validator.
	 * Its "value" parameter has type VARIABLE and refers to the task variable "name", which holds
	 * the given string; the error text set here is what the validator reports.
	 */
	private static void validate(String name) {
		ButtonComponentDeclaration button = new ButtonComponentDeclaration(RequiredValidator.ID,
				(ConditionDeclaration) null, null, false);
		button.setParameters(Map.<String, ParameterDeclaration>of("value",
				new SingleParameterDeclaration(new ParameterValue(Types.VARIABLE, "name"))));
		button.setConfirmation(new DefinedConfirmationDeclaration(text("Sure?"), text("Check")));
		button.setError(new DefinedErrorDeclaration(text("The name is required")));
		ActivityContextMap context = new ActivityContextMap("p", "a",
				Map.of("name", new Variable("name", Types.STRING, name, true)));
		SpringContext.getBean(ValidatorEvaluator.class).call(new ValidatorDeclaration(button), context);
	}

	@Test
	void aValidatorReportsWithItsDeclaredTextAndAFailingOneIsNamed() {
		// The evaluator reports into ValidationContext.current(), so a context must exist before
		// the first call.
		ValidationContext.activate("accept");
		validate("Anna");
		assertTrue(ValidationContext.current().getValidationErrors().isEmpty());
		// A blank value counts as missing, so the error is keyed by the validator id and carries
		// the declared text rather than a built-in one.
		validate(" ");
		assertEquals(Map.of(RequiredValidator.ID, List.of("The name is required")),
				ValidationContext.current().getValidationErrors().getErrors());

		// A fresh context is activated so the count checked below holds only what the throwing
		// call reports.
		ValidationContext.deactivate();
		ValidationContext.activate("accept");
		// The value "boom" makes the validator itself fail; the evaluator reports the failure and
		// still rethrows it as ValidatorEvaluatorException.
		assertThrows(ValidatorEvaluatorException.class, () -> validate("boom"));
		List<String> reported = ValidationContext.current().getValidationErrors().getAll();
		// Exactly two entries are expected, in this order: a message naming the validator id, then
		// the cause's own message.
		assertEquals(2, reported.size(), reported.toString());
		assertTrue(reported.get(0).contains(RequiredValidator.ID) && "boom".equals(reported.get(1)), reported.toString());
	}
}
