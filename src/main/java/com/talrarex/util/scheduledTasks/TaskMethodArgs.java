package com.talrarex.util.scheduledTasks;

/**
 * The argument types and values with which the method of a task is called.
 */
public class TaskMethodArgs {

	private final Class<?>[] types;
	private final Object[] values;

	public TaskMethodArgs(Class<?>[] types, Object[] values) {
		this.types = types;
		this.values = values;
	}

	public Class<?>[] getTypes() {
		return types;
	}

	public Object[] getValues() {
		return values;
	}
}
