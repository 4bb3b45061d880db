package com.valdador.pwfl.workflow.process;

/** Named values kept per process type and task type. */
public interface ProcessDataService {

	/** The value, or "" when none is kept. A blank task type means the process-level entry. */
	String getProcessData(String processTypeName, String taskTypeName, String processFieldName);

	void saveProcessData(String processTypeName, String taskTypeName, String processFieldName,
			String processFieldValue);
}
