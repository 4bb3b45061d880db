/*
 * Scans the "com.valdador" and "com.talrarex" packages on the class path for classes assignable to
 * a type, loads each with the default class loader and returns them in scan order. A class that
 * fails to load is logged and skipped, so the list may be shorter than what the scan found.
 */
package com.talrarex.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Finds classes on the class path of the program's packages.
 */
public final class ClasspathScanner {

	private static final Logger log = Logger.getLogger(ClasspathScanner.class);

	private static final String[] PACKAGES = { "com.valdador", "com.talrarex" };

	private ClasspathScanner() {
	}

	/** The concrete classes that implement (or extend) the given type. */
	@SuppressWarnings("unchecked")
	public static <T> List<Class<? extends T>> getAllClassesWithInterface(Class<T> type) {
		// False turns off the default component filters, so no annotation is needed. The provider
		// still keeps only independent, concrete classes.
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(new AssignableTypeFilter(type));
		ClassLoader classLoader = ClassUtils.getDefaultClassLoader();
		List<Class<? extends T>> classes = new ArrayList<>();
		for (String basePackage : PACKAGES) {
			for (BeanDefinition definition : scanner.findCandidateComponents(basePackage)) {
				try {
					// The cast is unchecked, but the AssignableTypeFilter has already kept only
					// subtypes of the type.
					classes.add((Class<? extends T>) ClassUtils.forName(definition.getBeanClassName(), classLoader));
				} catch (ClassNotFoundException | LinkageError e) {
					log.warn("Cannot load class " + definition.getBeanClassName() + ": " + e.getMessage());
				}
			}
		}
		return classes;
	}
}
