/*
 * Per-thread holder of the current data source operation: activate stores a new context for the
 * calling thread, current reads it (null when none is active), and deactivate removes it.
 */
package com.valdador.pwfl.datasource;

/**
 * The operation of the data source being evaluated on the current thread.
 */
public class DataSourceContext {

	private static final ThreadLocal<DataSourceContext> CURRENT = new ThreadLocal<>();

	private final DataSourceOperation operation;

	private DataSourceContext(DataSourceOperation operation) {
		this.operation = operation;
	}

	public static DataSourceContext activate(DataSourceOperation operation) {
		DataSourceContext context = new DataSourceContext(operation);
		CURRENT.set(context);
		return context;
	}

	public static DataSourceContext current() {
		return CURRENT.get();
	}

	/**
	 * Removing the value keeps a pooled thread from carrying one evaluation's operation into the
	 * next.
	 */
	public static void deactivate() {
		CURRENT.remove();
	}

	public DataSourceOperation getOperation() {
		return operation;
	}
}
