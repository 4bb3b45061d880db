package com.valdador.pwfl.workflow.component.declaration;

public class SingleParameterDeclaration extends ParameterDeclaration {

	private ParameterValue value;

	public SingleParameterDeclaration(ParameterValue value) {
		this.value = value;
	}

	@Override
	public boolean isArray() {
		return false;
	}

	@Override
	public ParameterValue getValue() {
		return value;
	}

	/** A single declaration holds one value, so adding replaces it. */
	@Override
	public void addValue(ParameterValue value) {
		this.value = value;
	}
}
