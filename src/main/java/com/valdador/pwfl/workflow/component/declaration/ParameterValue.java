package com.valdador.pwfl.workflow.component.declaration;

import com.valdador.pwfl.core.type.Type;

/**
 * One declared value: its type (a value type, a variable or a function) and the value itself.
 */
public class ParameterValue {

	private Type<?> type;
	private Object value;

	public ParameterValue(Type<?> type, Object value) {
		this.type = type;
		this.value = value;
	}

	public Type<?> getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/** A copy that can be changed without touching this declaration. */
	public ParameterValue snapshot() {
		return new ParameterValue(type, value);
	}

	@Override
	public String toString() {
		return type + ":" + value;
	}
}
