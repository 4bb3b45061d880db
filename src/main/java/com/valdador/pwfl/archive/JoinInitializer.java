/*
 * Walks dotted property paths from an entity, initializing each value on the way and descending
 * into every element of collections.
 */
package com.valdador.pwfl.archive;

import org.hibernate.Hibernate;

/**
 * Loads named lazy associations (dotted paths allowed) of an entity still attached to its session.
 */
final class JoinInitializer {

	private JoinInitializer() {
	}

	static void initialize(Object entity, String... joins) {
		if (entity == null || joins == null) {
			return;
		}
		for (String join : joins) {
			initializePath(entity, join.split("\\."), 0);
		}
	}

	private static void initializePath(Object current, String[] path, int i) {
		if (current == null || i >= path.length) {
			return;
		}
		Object value;
		try {
			value = org.apache.commons.beanutils.PropertyUtils.getProperty(current, path[i]);
		} catch (Exception e) {
			// A property that cannot be read ends that path silently.
			return;
		}
		Hibernate.initialize(value);
		if (value instanceof Iterable) {
			for (Object item : (Iterable<?>) value) {
				initializePath(item, path, i + 1);
			}
		} else {
			initializePath(value, path, i + 1);
		}
	}
}
