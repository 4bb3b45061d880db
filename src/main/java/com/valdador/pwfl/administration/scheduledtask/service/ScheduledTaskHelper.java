/*
 * Reads and writes stored task parameter values, working out their layout from the stored text
 * itself. A value that starts with "{", parses as a JSON object and has a non-null id is taken as
 * a component value, and its payload comes from the "value" key. Otherwise the stored text is the
 * value, and it is read as an array only when it starts with "[". Lookups by position scan the
 * task's parameters and return the first one at that position.
 */
package com.valdador.pwfl.administration.scheduledtask.service;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.util.scheduledTasks.ScheduledTasksUtils;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reading and writing stored task parameters. Plain tasks store the text of a value (arrays as a JSON array of
 * texts); component tasks store {"id": component parameter id, "value": value or array}. File parameters hold
 * custom file ids.
 */
@Component
public class ScheduledTaskHelper {

	/**
	 * The JVM name, in the form Class.getName gives for object arrays, of an array whose element
	 * class has the name FILE_TYPE.
	 */
	private static final String FILE_ARRAY_TYPE = "[L" + ScheduledTasksUtils.FILE_TYPE + ";";

	@Autowired
	private ScheduledTaskRegistry scheduledTaskRegistry;

	public boolean isComponent(String className) {
		return className != null && scheduledTaskRegistry.getByClassName(className) != null;
	}

	public boolean isComponent(ScheduledTasksTable task) {
		return isComponent(task.getClass_name());
	}

	public ScheduledTask getComponent(String className) {
		return scheduledTaskRegistry.getByClassName(className);
	}

	public boolean isFileType(String type) {
		return ScheduledTasksUtils.FILE_TYPE.equals(type);
	}

	public boolean isFileTypeArray(String type) {
		return FILE_ARRAY_TYPE.equals(type);
	}

	/**
	 * The component parameter id a stored value carries; empty for plain tasks and values without id.
	 */
	public Optional<String> findComponentParameterId(ScheduledTasksParametersTable parameter) {
		JSONObject json = asJsonObject(parameter.getParameter_value());
		// A JSON object without an id, or with an explicit null id, is treated as a plain value.
		if (json == null || !json.has("id") || json.isNull("id")) {
			return Optional.empty();
		}
		return Optional.of(json.getString("id"));
	}

	public String getParameterValue(ScheduledTasksParametersTable parameter) {
		// Whether the value is unwrapped depends on an id being present in the stored text, not on
		// the task's class.
		return getParameterValue(parameter, findComponentParameterId(parameter).isPresent());
	}

	public String getParameterValue(ScheduledTasksParametersTable parameter, boolean component) {
		String stored = parameter.getParameter_value();
		return component ? ScheduledTasksUtils.getSingleJsonValue("value", stored) : stored;
	}

	public String getParameterValue(ScheduledTasksTable task, Integer position) {
		ScheduledTasksParametersTable parameter = atPosition(task, position);
		return parameter == null ? null : getParameterValue(parameter);
	}

	public List<String> getParameterValues(ScheduledTasksParametersTable parameter) {
		return getParameterValues(parameter, findComponentParameterId(parameter).isPresent());
	}

	public List<String> getParameterValues(ScheduledTasksParametersTable parameter, boolean component) {
		String stored = parameter.getParameter_value();
		JSONArray array = null;
		if (component) {
			JSONObject json = asJsonObject(stored);
			array = json == null ? null : json.optJSONArray("value");
		} else if (stored != null && stored.trim().startsWith("[")) {
			array = new JSONArray(stored);
		}
		List<String> values = new ArrayList<>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				// JSON nulls stay null and other elements become their text, so the number 5 gives
				// "5".
				values.add(array.isNull(i) ? null : String.valueOf(array.get(i)));
			}
		}
		return values;
	}

	public List<String> getParameterValues(ScheduledTasksTable task, Integer position) {
		ScheduledTasksParametersTable parameter = atPosition(task, position);
		// A missing position gives an empty list rather than null.
		return parameter == null ? new ArrayList<>() : getParameterValues(parameter);
	}

	public String createSingleJsonValue(String componentParameterId, String value) {
		return ScheduledTasksUtils.createSingleJsonValue(componentParameterId, value);
	}

	public String createArrayJsonValue(String componentParameterId, List<String> values) {
		JSONObject json = new JSONObject();
		json.put("id", componentParameterId);
		json.put("value", new JSONArray(values));
		return json.toString();
	}

	private ScheduledTasksParametersTable atPosition(ScheduledTasksTable task, Integer position) {
		for (ScheduledTasksParametersTable parameter : task.getScheduled_tasks_parameters()) {
			if (Objects.equals(parameter.getParameter_position(), position)) {
				return parameter;
			}
		}
		return null;
	}

	private JSONObject asJsonObject(String value) {
		// Only text that starts with "{" after trimming is parsed; anything else, and text that
		// fails to parse, returns null, so callers treat the value as plain.
		if (value == null || !value.trim().startsWith("{")) {
			return null;
		}
		try {
			return new JSONObject(value);
		} catch (Exception e) {
			return null;
		}
	}
}
