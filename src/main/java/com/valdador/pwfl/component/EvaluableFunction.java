package com.valdador.pwfl.component;

import com.valdador.pwfl.core.function.FunctionCall;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.core.function.FunctionRegistry.RegisteredFunction;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.TypedValue;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.declaration.FunctionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ClassUtils;

/**
 * Evaluates a declared function call: its arguments are evaluated like parameters (variables,
 * constants and nested functions), the matching registered function is chosen by name and
 * argument types and called. Arguments that the function takes as {@link FunctionCall} are
 * evaluated only when the function calls them.
 */
public class EvaluableFunction {

	private final FunctionDeclaration declaration;
	private final EvaluableParameter argumentEvaluator;
	private final Type<?> definedType;
	private final FunctionRegistry registry;

	/** A nested function: its arguments are evaluated by the parameter that holds it. */
	public EvaluableFunction(FunctionDeclaration declaration, EvaluableParameter parent, Type<?> definedType,
			FunctionRegistry functionRegistry) {
		this.declaration = declaration;
		this.argumentEvaluator = parent;
		this.definedType = definedType;
		this.registry = functionRegistry;
	}

	public EvaluableFunction(FunctionDeclaration declaration, Map<String, Variable> variables,
			ContextVariables contextVariables, Type<?> definedType, FunctionRegistry functionRegistry) {
		this.declaration = declaration;
		this.argumentEvaluator = new EvaluableParameter(variables, contextVariables, functionRegistry) {
		};
		this.definedType = definedType;
		this.registry = functionRegistry;
	}

	public Type<?> getDefinedType() {
		return definedType;
	}

	/** @return the function's result, converted to the defined type when one is given */
	public Object getEvaluatedValue() {
		List<ParameterValue> declared = declaration.getArguments();
		List<RegisteredFunction> candidates = registry.getFunctions(declaration.getName(), declared.size());
		if (candidates.isEmpty()) {
			throw new IllegalArgumentException("Function[" + declaration.getName() + "] with " + declared.size()
					+ " arguments is not registered.");
		}
		Object[] eager = new Object[declared.size()];
		boolean[] evaluated = new boolean[declared.size()];
		// An overload taking the arguments as they are wins over one they must be converted for
		// (toString(Long) before toString(Boolean) for a number).
		for (boolean convert : new boolean[] { false, true }) {
			for (RegisteredFunction candidate : candidates) {
				Object[] arguments = matchArguments(candidate, declared, eager, evaluated, convert);
				if (arguments != null) {
					return toDefinedType(candidate.invoke(arguments));
				}
			}
		}
		throw new IllegalArgumentException("No function[" + declaration.getName()
				+ "] accepts the given arguments.");
	}

	private Object[] matchArguments(RegisteredFunction candidate, List<ParameterValue> declared, Object[] eager,
			boolean[] evaluated, boolean convert) {
		Class<?>[] parameterTypes = candidate.getParameterTypes();
		Object[] arguments = new Object[parameterTypes.length];
		for (int i = 0; i < parameterTypes.length; i++) {
			Class<?> parameterType = parameterTypes[i];
			final ParameterValue parameterValue = declared.get(i);
			if (FunctionCall.class.equals(parameterType)) {
				arguments[i] = (FunctionCall) () -> plain(argumentEvaluator.evalSingle(parameterValue, null), false);
				continue;
			}
			if (!evaluated[i]) {
				eager[i] = argumentEvaluator.evalSingle(parameterValue, null);
				evaluated[i] = true;
			}
			Object value = plain((TypedValue<?>) eager[i], Variable.class.equals(parameterType));
			Object converted = fit(value, parameterType, convert);
			if (converted == NO_MATCH) {
				return null;
			}
			arguments[i] = converted;
		}
		return arguments;
	}

	private static final Object NO_MATCH = new Object();

	private static Object plain(TypedValue<?> typedValue, boolean keepVariable) {
		Object value = typedValue == null ? null : typedValue.getValue();
		if (value instanceof Variable && !keepVariable) {
			value = ((Variable) value).getValue();
		}
		return value;
	}

	private static Object fit(Object value, Class<?> parameterType, boolean convert) {
		if (value == null) {
			return parameterType.isPrimitive() ? NO_MATCH : null;
		}
		if (ClassUtils.isAssignable(value.getClass(), parameterType, true)) {
			return value;
		}
		Type<?> type = Types.byJavaType(ClassUtils.primitiveToWrapper(parameterType));
		if (!convert || type == null || value instanceof Variable) {
			return NO_MATCH;
		}
		// A constant of a convertible kind (e.g. text "12" for a Long parameter) is converted.
		if (value instanceof String || value instanceof Number || value instanceof Object[]) {
			try {
				return type.convert(value);
			} catch (RuntimeException e) {
				return NO_MATCH;
			}
		}
		return NO_MATCH;
	}

	private Object toDefinedType(Object result) {
		if (result == null || definedType == null || definedType == Types.FUNCTION || definedType == Types.VARIABLE
				|| definedType.javaType().isInstance(result)) {
			return result;
		}
		return definedType.convert(result);
	}

	/** The evaluated value; for conditions a Boolean. */
	public Object getEvaluated() {
		return getEvaluatedValue();
	}
}
