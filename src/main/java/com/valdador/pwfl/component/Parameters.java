package com.valdador.pwfl.component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Evaluated arguments of one component call, in the order of the component's parameter definitions.
 */
public class Parameters {

	private final List<Argument> arguments;

	public Parameters(List<Argument> arguments) {
		this.arguments = new ArrayList<>(arguments);
	}

	public List<Argument> getArguments() {
		return Collections.unmodifiableList(arguments);
	}

	/** The value of the argument with the given parameter id, or null. */
	public Object get(String id) {
		for (Argument argument : arguments) {
			if (argument.getId().equals(id)) {
				return argument.get();
			}
		}
		return null;
	}

	/** Values in definition order, for reflective calls. */
	public Object[] values() {
		Object[] values = new Object[arguments.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = arguments.get(i).get();
		}
		return values;
	}

	public Map<String, Object> asMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		for (Argument argument : arguments) {
			map.put(argument.getId(), argument.get());
		}
		return map;
	}

	@Override
	public String toString() {
		return arguments.toString();
	}
}
