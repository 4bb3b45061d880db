package com.talrarex.util.classLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Loads the classes named in settings, data choosers and custom servlet URLs (the program's own and those that
 * extensions put on the web application's class path) and calls their methods by name.
 */
public class PlusClassLoader {

	private final ClassLoader classLoader;

	public PlusClassLoader() {
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		this.classLoader = context != null ? context : PlusClassLoader.class.getClassLoader();
	}

	// Loads without initialising: a class's static code runs only when it is used
	public Class<?> forName(String className) throws ClassNotFoundException {
		return Class.forName(className, false, classLoader);
	}

	// Raw, so that callers may assign or cast it to the Class of the type they expect
	@SuppressWarnings("rawtypes")
	public Class loadClass(String className) throws ClassNotFoundException {
		return forName(className);
	}

	/**
	 * Creates an instance of the class with its no-argument constructor and calls the named public method on it. An
	 * exception thrown by the method is rethrown as it is when unchecked, else wrapped.
	 */
	public Object executeClassMethod(String className, String methodName, Object[] args, Class<?>[] parameterTypes) {
		try {
			Class<?> type = forName(className);
			Method method = type.getMethod(methodName, parameterTypes);
			Object target = java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null
					: type.getDeclaredConstructor().newInstance();
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new IllegalStateException(cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot call " + className + "." + methodName, e);
		}
	}
}
