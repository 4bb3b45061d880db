/*
 * Invokes a component's execute method for one stored task declaration. call builds one argument
 * per method parameter through argument, reading the ScheduledTaskContext bound to this thread by
 * activate. It then invokes the bean reflectively and unwraps failures from the method.
 */
package com.valdador.pwfl.administration.scheduledtask;

import com.valdador.pwfl.administration.scheduledtask.context.ScheduledTaskContext;
import com.valdador.pwfl.administration.scheduledtask.declaration.ScheduledTaskDeclaration;
import com.valdador.pwfl.component.annotation.Param;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Calls the execute method of a component task. Arguments marked {@code @Param(id)} get the stored value
 * (or the default) converted to the parameter's type; arguments of type Logger (log4j or slf4j) and
 * ScheduledTaskContext get those of the current run.
 */
@Component
public class ScheduledTaskEvaluator {

	public Object call(ScheduledTaskDeclaration declaration) {
		ScheduledTask component = declaration.getComponent();
		Method method = component.getExecuteMethod();
		// Null when no run is active on this thread; then a log4j Logger parameter gets a plain
		// named logger and a context parameter gets null.
		ScheduledTaskContext context = ScheduledTaskContext.get();
		Parameter[] parameters = method.getParameters();
		Object[] args = new Object[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			args[i] = argument(parameters[i], declaration, context);
		}
		try {
			return method.invoke(component.getInstance(), args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IllegalStateException(cause);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private Object argument(Parameter parameter, ScheduledTaskDeclaration declaration, ScheduledTaskContext context) {
		Class<?> type = parameter.getType();
		Param param = parameter.getAnnotation(Param.class);
		if (param != null) {
			ScheduledTaskParameterDefinition definition = declaration.getComponent().getParameter(param.value());
			// A @Param id that the @Define method never declared is reported only when the task
			// runs, not at registration.
			if (definition == null) {
				throw new IllegalStateException("Parameter " + param.value() + " is not defined");
			}
			Object value = declaration.getValues().get(param.value());
			// A stored empty string counts as no value, e.g. a cleared text falls back to the
			// definition's default.
			if (value == null || (value instanceof String && StringUtils.isEmpty((String) value))) {
				value = definition.getDefaultValue();
			}
			// An optional parameter with neither value nor default passes null to convert.
			if (value == null && !definition.isOptional()) {
				throw new IllegalArgumentException("Parameter " + param.value() + " has no value");
			}
			return definition.getType().convert(value);
		}
		if (type == org.apache.log4j.Logger.class) {
			return context != null ? context.getLogger() : org.apache.log4j.Logger.getLogger("ScheduledTask");
		}
		if (type == org.slf4j.Logger.class) {
			return org.slf4j.LoggerFactory.getLogger("ScheduledTask");
		}
		if (type == ScheduledTaskContext.class) {
			return context;
		}
		// Unannotated parameters of any other type receive null.
		return null;
	}
}
