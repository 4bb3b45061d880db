package com.valdador.pwfl.component;

import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.core.type.TypedValue;
import com.valdador.pwfl.workflow.component.ContextVariables;

/**
 * A value that refers to a context variable; it is read when the value is asked for, so changes a
 * component makes during its call are seen.
 */
public class ContextVariableValue<T> extends TypedValue<T> {

	private final String variableId;
	private final ContextVariables contextVariables;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ContextVariableValue(String variableId, ContextVariables contextVariables) {
		super(null, (com.valdador.pwfl.core.type.Type) Types.VARIABLE);
		this.variableId = variableId;
		this.contextVariables = contextVariables;
	}

	public String getVariableId() {
		return variableId;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T getValue() {
		return (T) contextVariables.get(variableId);
	}
}
