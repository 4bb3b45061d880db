package com.talrarex.util.dcValidator;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A data chooser of a submitted form, as the form sends it: {"name": variable id, "processId", "activityId",
 * "value": the chosen value, and for a chooser in a table (variable set) "variableSetTitle" and "rowNr" (the row index, from 0)}.
 */
public class DataChooserToValidate {

	private final String name;
	private final String processId;
	private final String activityId;
	private final String value;
	private final String variableSetTitle;
	private final Integer rowNr;

	public DataChooserToValidate(JsonObject json) {
		name = text(json, "name");
		processId = text(json, "processId");
		activityId = text(json, "activityId");
		value = text(json, "value");
		variableSetTitle = text(json, "variableSetTitle");
		String row = text(json, "rowNr");
		rowNr = row == null || row.trim().isEmpty() ? null : Integer.valueOf(row.trim());
	}

	private static String text(JsonObject json, String member) {
		JsonElement element = json.get(member);
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}

	public String getName() {
		return name;
	}

	public String getProcessId() {
		return processId;
	}

	public String getActivityId() {
		return activityId;
	}

	public String getValue() {
		return value;
	}

	/** Whether the chooser is in a row of a table. */
	public boolean isVariableSetDC() {
		return rowNr != null;
	}

	public String getVariableSetTitle() {
		return variableSetTitle;
	}

	/** The row index in the table (from 0); null outside a table. */
	public Integer getRowNr() {
		return rowNr;
	}
}
