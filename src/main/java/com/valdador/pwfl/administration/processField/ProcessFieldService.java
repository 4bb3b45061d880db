package com.valdador.pwfl.administration.processField;

import java.util.List;

/** The variables shown as fields of a process definition or of one of its activities. */
public interface ProcessFieldService {

	/** The fields by position; a null activity means the process level. */
	List<ProcessField> getProcessFields(String processDefId, String activityDefId);

	/** Replaces the fields of the process (or activity) by the given ones, in their positions. */
	void saveProcessFields(List<ProcessField> processFields, String processDefId, String activityDefId);
}
