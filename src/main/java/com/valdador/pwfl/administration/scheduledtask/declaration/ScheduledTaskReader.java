/*
 * Turns the stored parameter rows of a task into a map of values keyed by the component's
 * parameter ids. A row holds either JSON with an id and a value or plain text, and a row without
 * an id takes the id of the definition at its position. readValue reduces JSON values to texts,
 * lists of texts or null, the raw forms that ScheduledTaskEvaluator later converts.
 */
package com.valdador.pwfl.administration.scheduledtask.declaration;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskParameterDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * Reads the stored parameters of a component task. Each is stored as {"id": parameter id, "value": value}; a
 * value without id belongs to the parameter at its position.
 */
@Component
public class ScheduledTaskReader {

	public ScheduledTaskDeclaration readScheduledTask(ScheduledTask component, Long taskId) {
		ScheduledTasksTable task = ScheduledTasksTableDAO.getWithParameters(taskId);
		if (task == null) {
			throw new IllegalArgumentException("No scheduled task with id " + taskId);
		}
		Map<String, Object> values = new HashMap<>();
		List<ScheduledTaskParameterDefinition> definitions = component.getParameters();
		for (ScheduledTasksParametersTable parameter : task.getScheduled_tasks_parameters()) {
			String stored = parameter.getParameter_value();
			String id = null;
			Object value = stored;
			// Only texts that start with a brace after trimming are parsed as JSON; anything else
			// is kept whole as the value.
			if (stored != null && stored.trim().startsWith("{")) {
				JSONObject json = new JSONObject(stored);
				// optString with a null fallback leaves the id null when the JSON has none, which
				// sends the row to the position lookup.
				id = json.optString("id", null);
				value = readValue(json.opt("value"));
			}
			if (id == null) {
				Integer position = parameter.getParameter_position();
				// Rows whose position is missing or outside the defined parameters are dropped,
				// e.g. position 2 when two parameters are defined.
				if (position == null || position < 0 || position >= definitions.size()) {
					continue;
				}
				id = definitions.get(position).getId();
			}
			// When two rows resolve to the same id, the later row overwrites the earlier one.
			values.put(id, value);
		}
		return new ScheduledTaskDeclaration(component, taskId, values);
	}

	private Object readValue(Object value) {
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<String> list = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				// Array elements become texts through String.valueOf, and JSON nulls stay null,
				// e.g. [1,null] gives ["1", null].
				list.add(array.isNull(i) ? null : String.valueOf(array.get(i)));
			}
			return list;
		}
		return String.valueOf(value);
	}
}
