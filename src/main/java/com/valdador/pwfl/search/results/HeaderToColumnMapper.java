package com.valdador.pwfl.search.results;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Maps the field names of the positional search form (procName, taskUser...) to the column ids of the search
 * results (processName, activityPerformer...); process variables keep their ids.
 */
@Component
public class HeaderToColumnMapper {

	private static final Map<String, String> COLUMNS = new HashMap<>();
	static {
		COLUMNS.put("processType", "processType");
		COLUMNS.put("procName", "processName");
		COLUMNS.put("procDescr", "processDescription");
		COLUMNS.put("procInitiator", "processInitiator");
		COLUMNS.put("procStateSelect", "processState");
		COLUMNS.put("procStart", "processCreatedData");
		COLUMNS.put("procFinish", "processFinishedDate");
		COLUMNS.put("processDeadline", "processDeadlineTimeDays");
		COLUMNS.put("taskName", "activityName");
		COLUMNS.put("taskStateSelect", "activityState");
		COLUMNS.put("taskUser", "activityPerformer");
		COLUMNS.put("taskStart", "activityCreatedDate");
		COLUMNS.put("taskFinish", "activityFinishedDate");
		COLUMNS.put("taskDeadline", "activityDeadlineTimeDays");
		COLUMNS.put("taskDeadlineName", "activityDeadlineName");
	}

	public String fromHeaderToColumn(String header) {
		return COLUMNS.getOrDefault(header, header);
	}

	/**
	 * The form field of a column id; ids that are no fixed column are returned as they are.
	 */
	public String fromColumnToHeader(String column) {
		for (Map.Entry<String, String> entry : COLUMNS.entrySet()) {
			if (entry.getValue().equals(column)) {
				return entry.getKey();
			}
		}
		return column;
	}
}
