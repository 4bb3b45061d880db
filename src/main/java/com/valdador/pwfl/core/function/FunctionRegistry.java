/*
 * Builds a name-indexed table of expression functions at start-up. It scans the classpath for
 * classes annotated with Functions, creates one holder instance per class and records each public
 * Function-annotated method. Lookups filter a name's overloads by argument count.
 * RegisteredFunction calls the method on its holder and unwraps the exceptions the function
 * throws.
 */
package com.valdador.pwfl.core.function;

import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * Holds the expression functions: every public {@link Function} method of the classes marked with
 * {@link Functions} under com.valdador and com.talrarex, by method name (overloads kept together).
 */
@Component
public class FunctionRegistry {

	private static final Logger log = LoggerFactory.getLogger(FunctionRegistry.class);
	private static final String[] PACKAGES = { "com.valdador", "com.talrarex" };

	/**
	 * Optional so the registry also works without a Spring context; holders are then created
	 * through their no-argument constructor.
	 */
	@Autowired(required = false)
	private ApplicationContext applicationContext;

	private final Map<String, List<RegisteredFunction>> functions = new HashMap<>();

	@PostConstruct
	public void init() {
		// Passing false turns off the default component filters, so only classes carrying
		// Functions are found, not ordinary Spring components.
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(new AnnotationTypeFilter(Functions.class));
		for (String basePackage : PACKAGES) {
			for (BeanDefinition definition : scanner.findCandidateComponents(basePackage)) {
				try {
					register(ClassUtils.forName(definition.getBeanClassName(), getClass().getClassLoader()));
				} catch (Exception e) {
					// A class that fails to load or instantiate is logged and skipped, so the
					// other classes still register.
					log.error("Could not register functions of " + definition.getBeanClassName(), e);
				}
			}
		}
	}

	/** Registers the function methods of one holder class. */
	public void register(Class<?> holderClass) throws ReflectiveOperationException {
		// With a context, the bean factory creates and autowires the holder, so function classes
		// can have Spring beans injected.
		Object holder = applicationContext != null
				? applicationContext.getAutowireCapableBeanFactory().createBean(holderClass)
				: holderClass.getDeclaredConstructor().newInstance();
		// getMethods includes inherited public methods, so annotated public superclass methods are
		// registered too, while annotated non-public methods are not.
		for (Method method : holderClass.getMethods()) {
			if (method.isAnnotationPresent(Function.class)) {
				functions.computeIfAbsent(method.getName(), k -> new ArrayList<>())
						.add(new RegisteredFunction(holder, method));
			}
		}
	}

	public boolean contains(String name) {
		return functions.containsKey(name);
	}

	/** All overloads of the named function with the given number of arguments. */
	public List<RegisteredFunction> getFunctions(String name, int argumentCount) {
		List<RegisteredFunction> result = new ArrayList<>();
		// An unknown name gives an empty list, never null; for example, with overloads taking one,
		// one and two arguments, a count of 1 returns two functions.
		for (RegisteredFunction function : functions.getOrDefault(name, Collections.emptyList())) {
			if (function.getMethod().getParameterCount() == argumentCount) {
				result.add(function);
			}
		}
		return result;
	}

	/** One function method together with the instance it is called on. */
	public static class RegisteredFunction {
		private final Object holder;
		private final Method method;

		RegisteredFunction(Object holder, Method method) {
			this.holder = holder;
			this.method = method;
		}

		public Method getMethod() {
			return method;
		}

		public Class<?>[] getParameterTypes() {
			return method.getParameterTypes();
		}

		public Object invoke(Object[] arguments) {
			try {
				return method.invoke(holder, arguments);
			} catch (InvocationTargetException e) {
				// The function's own runtime exceptions are rethrown unchanged, and checked ones
				// are wrapped in IllegalStateException.
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				}
				throw new IllegalStateException(cause);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
