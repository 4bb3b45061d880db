package com.valdador.pwfl.workflow.variable;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds typed variables from context values, typing each one by its XPDL data field; context
 * entries without a data field become string variables.
 */
@Component
public class VariableFactory {

	@Autowired
	private VariableTypeResolver typeResolver;

	/**
	 * @param engineValues whether the values come from the engine (arrays as ";"-joined text,
	 *            dates as Date) rather than from a form; both are converted to the variable types
	 */
	public Map<String, Variable> createVariables(String processId, String activityId, Map<String, Object> context,
			boolean engineValues) {
		return create(fields(processId), context, false);
	}

	public Map<String, Variable> createImmutableVariables(String processId, String activityId,
			Map<String, Object> context, boolean engineValues) {
		return create(fields(processId), context, true);
	}

	public Map<String, Variable> createImmutableVariables(org.enhydra.shark.xpdl.elements.Package pack,
			String processDefId, String activityDefId, Map<String, Object> context, boolean engineValues) {
		WorkflowProcess process = pack.getWorkflowProcess(processDefId);
		return create(process != null ? process.getAllVariables() : Collections.<String, DataField>emptyMap(),
				context, true);
	}

	private Map<String, DataField> fields(String processId) {
		try {
			WorkflowProcess process = SharkFunctions.getWorkflowProcessById(processId);
			return process != null ? process.getAllVariables() : Collections.<String, DataField>emptyMap();
		} catch (Exception e) {
			throw new IllegalStateException("Could not read the definition of process " + processId, e);
		}
	}

	private Map<String, Variable> create(Map<String, DataField> fields, Map<String, Object> context,
			boolean immutable) {
		Map<String, Variable> variables = new LinkedHashMap<>();
		for (Map.Entry<String, Object> entry : context.entrySet()) {
			DataField field = fields.get(entry.getKey());
			Type<?> type = field != null ? typeResolver.guessType(field) : Types.STRING;
			Object value = entry.getValue();
			if (field == null && value != null && !(value instanceof String)) {
				type = typeOf(value);
			} else if (field != null) {
				value = convert(type, value);
			}
			variables.put(entry.getKey(), new Variable(entry.getKey(), type, value, immutable));
		}
		return variables;
	}

	/** The value as the variable's type holds it ("a;b" as an array); kept as it is when it does not convert. */
	private static Object convert(Type<?> type, Object value) {
		if (value == null || type.javaType().isInstance(value)) {
			return value;
		}
		try {
			return type.convert(value);
		} catch (RuntimeException e) {
			return value;
		}
	}

	private static Type<?> typeOf(Object value) {
		Type<?> type = Types.byJavaType(value.getClass());
		return type != null ? type : Types.STRING;
	}
}
