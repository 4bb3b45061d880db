package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.ContextVariables;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Test data for a form validator as a plugin would add one, found by the program's component scan on the test
 * class path. A blank "value" is reported with the declared error text; the value "boom" makes it fail.
 */
@Component
public class RequiredValidator implements Validator {

	public static final String ID = "th-required-validator";

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public String getName() {
		return "Required";
	}

	@Override
	public String getDescription() {
		return "A value is required";
	}

	@Override
	public List<ParameterDefinition<?>> getParameters() {
		return Collections.singletonList(new ParameterDefinition<>("value", Types.STRING));
	}

	@Override
	public void invoke(Parameters parameters, ActivityContextMap contextMap, ContextVariables contextVariables) {
		String value = (String) parameters.get("value");
		if ("boom".equals(value)) {
			throw new IllegalStateException("boom");
		}
		if (StringUtils.isBlank(value)) {
			ValidationContext.current().getValidationErrors().add(ValidationContext.current().getError().getMessage());
		}
	}
}
