package com.talrarex.util;

/**
 * One criterion of a saved classic search view: the field name, its value, the operator and the show flag
 * ("on"/"off", or "" when the view does not say).
 */
public class UserViewVariable {

	private String sVariableName;
	private String sVariableValue;
	private String sVariableOperator;
	private String sVariableShow;

	public UserViewVariable(String sVariableName, String sVariableValue, String sVariableOperator, String sVariableShow) {
		this.sVariableName = sVariableName;
		this.sVariableValue = sVariableValue;
		this.sVariableOperator = sVariableOperator;
		this.sVariableShow = sVariableShow;
	}

	public String getSVariableName() {
		return sVariableName;
	}

	public String getSVariableValue() {
		return sVariableValue;
	}

	public String getSVariableOperator() {
		return sVariableOperator;
	}

	public String getSVariableShow() {
		return sVariableShow;
	}
}
