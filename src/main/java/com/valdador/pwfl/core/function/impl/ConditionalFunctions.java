/*
 * Supplies the function language's if-then-else in two families, each choosing one of two branches
 * by a Boolean condition. The ifFn overloads, one per value type and array type, receive both
 * branches already computed and return one of them unchanged. The typed ifFnXxx methods receive
 * each branch as a FunctionCall, run only the selected one, and cast its result to the declared
 * return type. Both families go through determineValueByCondition, so a null condition fails the
 * same way everywhere, and it fails before any branch is chosen or called.
 */
package com.valdador.pwfl.core.function.impl;

import com.valdador.pwfl.core.function.FunctionCall;
import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;
import com.valdador.pwfl.core.function.annotation.FunctionsScript;
import com.valdador.pwfl.util.annotation.Deprecated;
import com.valdador.pwfl.workflow.form.function.annotation.FunctionsFormScript;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * Container with conditional functions.
 * 
 */
@Functions
@FunctionsScript("/functions/conditional.js")
@FunctionsFormScript("/functions/dynamic-form/conditional-form.js")
public class ConditionalFunctions {

	
	/**
	 * Both branch values are evaluated before this method runs, so any work behind the unused
	 * branch has already been done by the caller. The chosen argument comes back as the same
	 * reference. Every deprecated ifFn overload below behaves the same way and differs only in
	 * type.
	 */
	@Deprecated(replacement = "ifFnInteger")
	@Function
	public Long ifFn(Boolean condition, Long trueParam, Long falseParam) {
		return determineValueByCondition(condition, trueParam, falseParam);
	}

	/**
	 * Arrays are chosen as whole references: no element is read, and a null array in the chosen
	 * branch is returned as null.
	 */
	@Deprecated(replacement = "ifFnIntegerArray")
	@Function
	public Long[] ifFn(Boolean condition, Long[] trueParam, Long[] falseParam) {
		return determineValueByCondition(condition, trueParam, falseParam);
	}

	@Deprecated(replacement = "ifFnFloat")
	@Function
	public Double ifFn(Boolean condition, Double trueParam, Double falseParam) {
		return determineValueByCondition(condition, trueParam, falseParam);
	}

	@Deprecated(replacement = "ifFnFloatArray")
	@Function
	public Double[] ifFn(Boolean condition, Double[] trueParam, Double[] falseParam) {
		return determineValueByCondition(condition, trueParam, falseParam);
	}

	@Deprecated(replacement = "ifFnString")
	@Function
	public String ifFn(Boolean condition, String trueParam, String falseParam) {
		return determineValueByCondition(condition, trueParam, falseParam);
	}

	@Deprecated(replacement = "ifFnStringArray")
	@Function
	public String[] ifFn(Boolean condition, String[] trueParam, String[] falseParam) {
		return determineValueByCondition(condition, trueParam, falseParam);
	}

	@Deprecated(replacement = "ifFnDate")
	@Function
	public LocalDate ifFn(Boolean condition, LocalDate trueParam, LocalDate falseParam) {
		return determineValueByCondition(condition, trueParam, falseParam);
	}

	@Deprecated(replacement = "ifFnDateArray")
	@Function
	public LocalDate[] ifFn(Boolean condition, LocalDate[] trueParam, LocalDate[] falseParam) {
		return determineValueByCondition(condition, trueParam, falseParam);
	}

	@Deprecated(replacement = "ifFnDateTime")
	@Function
	public LocalDateTime ifFn(Boolean condition, LocalDateTime trueParam, LocalDateTime falseParam) {
		return determineValueByCondition(condition, trueParam, falseParam);
	}

	@Deprecated(replacement = "ifFnDateTimeArray")
	@Function
	public LocalDateTime[] ifFn(Boolean condition, LocalDateTime[] trueParam, LocalDateTime[] falseParam) {
		return determineValueByCondition(condition, trueParam, falseParam);
	}

	@Deprecated(replacement = "ifFnBoolean")
	@Function
	public Boolean ifFn(Boolean condition, Boolean trueParam, Boolean falseParam) {
		return determineValueByCondition(condition, trueParam, falseParam);
	}

	@Deprecated(replacement = "ifFnBooleanArray")
	@Function
	public Boolean[] ifFn(Boolean condition, Boolean[] trueParam, Boolean[] falseParam) {
		return determineValueByCondition(condition, trueParam, falseParam);
	}

	/**
	 * Only the FunctionCall picked by the condition has call() invoked, so the other branch is
	 * never run here. With condition true, the result of trueParam.call() is cast to Long. A
	 * Double result would make the cast throw ClassCastException, while a null result passes the
	 * cast and is returned as null.
	 */
	@Function
	public Long ifFnInteger(Boolean condition, FunctionCall trueParam, FunctionCall falseParam) {
		return (Long) determineValueByCondition(condition, trueParam, falseParam).call();
	}

	@Function
	public Long[] ifFnIntegerArray(Boolean condition, FunctionCall trueParam, FunctionCall falseParam) {
		// The cast checks the runtime array class, so the call must produce an actual Long[]; an
		// Object[] that happens to hold Longs still throws ClassCastException.
		return (Long[]) determineValueByCondition(condition, trueParam, falseParam).call();
	}

	@Function
	public Double ifFnFloat(Boolean condition, FunctionCall trueParam, FunctionCall falseParam) {
		return (Double) determineValueByCondition(condition, trueParam, falseParam).call();
	}

	@Function
	public Double[] ifFnFloatArray(Boolean condition, FunctionCall trueParam, FunctionCall falseParam) {
		return (Double[]) determineValueByCondition(condition, trueParam, falseParam).call();
	}

	@Function
	public String ifFnString(Boolean condition, FunctionCall trueParam, FunctionCall falseParam) {
		// A result that is some other object, for example a Long, is not converted to text; it
		// fails the cast instead.
		return (String) determineValueByCondition(condition, trueParam, falseParam).call();
	}

	@Function
	public String[] ifFnStringArray(Boolean condition, FunctionCall trueParam, FunctionCall falseParam) {
		return (String[]) determineValueByCondition(condition, trueParam, falseParam).call();
	}

	@Function
	public LocalDate ifFnDate(Boolean condition, FunctionCall trueParam, FunctionCall falseParam) {
		return (LocalDate) determineValueByCondition(condition, trueParam, falseParam).call();
	}

	@Function
	public LocalDate[] ifFnDateArray(Boolean condition, FunctionCall trueParam, FunctionCall falseParam) {
		return (LocalDate[]) determineValueByCondition(condition, trueParam, falseParam).call();
	}

	@Function
	public LocalDateTime ifFnDateTime(Boolean condition, FunctionCall trueParam, FunctionCall falseParam) {
		return (LocalDateTime) determineValueByCondition(condition, trueParam, falseParam).call();
	}

	@Function
	public LocalDateTime[] ifFnDateTimeArray(Boolean condition, FunctionCall trueParam, FunctionCall falseParam) {
		return (LocalDateTime[]) determineValueByCondition(condition, trueParam, falseParam).call();
	}

	@Function
	public Boolean ifFnBoolean(Boolean condition, FunctionCall trueParam, FunctionCall falseParam) {
		return (Boolean) determineValueByCondition(condition, trueParam, falseParam).call();
	}

	@Function
	public Boolean[] ifFnBooleanArray(Boolean condition, FunctionCall trueParam, FunctionCall falseParam) {
		return (Boolean[]) determineValueByCondition(condition, trueParam, falseParam).call();
	}

	/**
	 * The generic T lets one null check and one selection serve both raw values and FunctionCall
	 * objects.
	 */
	private <T> T determineValueByCondition(Boolean condition, T trueParam, T falseParam) {
		// A null Boolean cannot be unboxed by the ternary below. It is rejected up front with a
		// message naming ifFn, including when reached from the typed ifFnXxx methods.
		if (condition == null) {
			throw new IllegalArgumentException("Condition in ifFn cannot be null!");
		}
		// true selects trueParam and false selects falseParam. Either one may itself be null and
		// is passed back as is.
		return condition ? trueParam : falseParam;
	}
}
