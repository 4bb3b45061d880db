/*
 * Turns the received ParameterInfo list into parameter rows for a task. It serializes the list
 * back to JSON and hands the text to ScheduledTaskParameterHelper, which stores any files and
 * builds the rows.
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.web.controller.api.scheduledtasks.dto.ParameterInfo;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds the parameter rows of a task from the received parameters (files are stored through
 * ScheduledTaskParameterHelper).
 */
@Component
public class ScheduledTaskParameterBuilder {

	/**
	 * Writes each ParameterValue as ParameterValue's annotations define it: a SingleValue as an
	 * object with value and metadata, an ArrayValue as a plain JSON array. Because the helper
	 * parses this text, the two formats have to stay in step.
	 */
	private final ObjectMapper objectMapper = new ObjectMapper();

	@Autowired
	private ScheduledTaskParameterHelper scheduledTaskParameterHelper;

	public List<ScheduledTasksParametersTable> buildTaskParameters(List<ParameterInfo> parameters,
			ScheduledTasksTable task) throws IOException, JSONException {
		return scheduledTaskParameterHelper.buildTaskParameters(objectMapper.writeValueAsString(parameters), task);
	}
}
