package com.valdador.pwfl.workflow.component;

import java.util.HashMap;
import java.util.Map;

/**
 * Variables that exist only while one component runs: parameters may refer to them by id like to
 * process variables, and the component may set them during its call.
 */
public class ContextVariables {

	private final Object component;
	private final Map<String, Object> values = new HashMap<>();

	public ContextVariables(Object component) {
		this.component = component;
	}

	public Object getComponent() {
		return component;
	}

	public boolean isContextVariable(String id) {
		return values.containsKey(id);
	}

	public Object get(String id) {
		return values.get(id);
	}

	public void set(String id, Object value) {
		values.put(id, value);
	}
}
