/*
 * Parameter declaration that holds several values, kept in the order addValue receives them;
 * getValue hands out the list itself, not a copy.
 */
package com.valdador.pwfl.workflow.component.declaration;

import java.util.ArrayList;
import java.util.List;

public class ArrayParameterDeclaration extends ParameterDeclaration {

	private final List<ParameterValue> values = new ArrayList<>();

	@Override
	public boolean isArray() {
		return true;
	}

	@Override
	public List<ParameterValue> getValue() {
		return values;
	}

	@Override
	public void addValue(ParameterValue value) {
		values.add(value);
	}
}
