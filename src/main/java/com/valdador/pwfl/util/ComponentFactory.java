package com.valdador.pwfl.util;

/**
 * Spring components for classes that Spring does not create.
 */
public final class ComponentFactory {

	private ComponentFactory() {
	}

	public static QueryExecutor getQueryExecutor() {
		return SpringContext.getBean(QueryExecutor.class);
	}
}
