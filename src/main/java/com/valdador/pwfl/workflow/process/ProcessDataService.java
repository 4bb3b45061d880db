package com.valdador.pwfl.workflow.process;

import java.util.Optional;

/** Named values kept per process type and task type. */
public interface ProcessDataService {

	/** The value, or "" when none is kept. A blank task type means the process-level entry. */
	String getProcessData(String processTypeName, String taskTypeName, String processFieldName);

	void saveProcessData(String processTypeName, String taskTypeName, String processFieldName,
			String processFieldValue);

	/** The kept entry, if any (the first when several match). */
	Optional<ProcessData> findProcessData(String processTypeName, String taskTypeName, String processFieldName);

	void delete(ProcessData processData);
}
