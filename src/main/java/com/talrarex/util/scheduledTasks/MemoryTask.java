package com.talrarex.util.scheduledTasks;

/**
 * A task that is not stored: it calls the given method of the given class once, under a key by which it can be
 * found while it runs.
 */
public class MemoryTask extends AbstractTask {

	private final String key;
	private final Class<?> taskClass;
	private final String methodName;
	private final TaskMethodArgs args;

	public MemoryTask(String key, Class<?> taskClass, String methodName, Class<?>[] types, Object[] values) {
		this.key = key;
		this.taskClass = taskClass;
		this.methodName = methodName;
		this.args = new TaskMethodArgs(types, values);
	}

	@Override
	public String getId() {
		return key;
	}

	@Override
	public String getName() {
		return key;
	}

	@Override
	protected String getClassName() {
		return taskClass.getName();
	}

	@Override
	protected String getMethodName() {
		return methodName;
	}

	@Override
	protected TaskMethodArgs getTaskArguments() {
		return args;
	}

	@Override
	protected Class<?> loadTaskClass() {
		return taskClass;
	}
}
