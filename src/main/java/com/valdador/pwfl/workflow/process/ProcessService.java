package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.workflow.activity.ActivityType;
import com.valdador.pwfl.workflow.assignment.WfParticipant;
import com.valdador.pwfl.workflow.process.exception.FailedBulkProcessDeleteException;
import com.valdador.pwfl.workflow.process.util.CreateProcessResult;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.List;
import java.util.Map;

/**
 * Processes of the workflow engine and the process types (definitions) they are started from.
 */
public interface ProcessService {

	/** The process, or null; "joins" name associations to load with it (e.g. "processDefinition"). */
	Process getProcess(String processId, String... joins);

	/** The newest loaded definition of the process type, or null. */
	ProcessDefinition getProcessDefinition(String processDefId);

	List<WfParticipant> getParticipantsFromProcess(String processDefId);

	List<ActivityType> getActivityTypes(String processDefId);

	/** Types of all loaded processes; private ones (subprocesses) only when asked for. */
	List<ProcessType> getAllProcessTypes(boolean includePrivate);

	/** The public process types that the user may create. */
	List<ProcessType> getProcessTypesForUser(String username);

	/** The types of the definitions, in their order (definitions not loaded are left out). */
	List<ProcessType> getProcessTypesForProcessDefIds(List<String> processDefIds);

	/** Creates and starts a process as its creator. */
	CreateProcessResult createProcessWithResult(ProcessBuilderDefinition definition);

	Map<String, Object> getProcessContext(String processId);

	/** Aborts an open process; a group operation leaves the search index to abortGroupInElastic. */
	void abort(String processId, boolean groupOperation);

	/** Updates the search index after a group abort. */
	void abortGroupInElastic(List<String> processIds);

	/** Deletes the process (an open one is aborted first). */
	void deleteProcess(String processId);

	/** Deletes every process it can; the failures are given in the exception. */
	void deleteProcesses(List<String> processIds) throws FailedBulkProcessDeleteException;

	List<ProcessDocumentClass> getProcessDefDocumentClasses(String processDefId);

	ProcessDocumentClass addDocClassToProcess(String processDefId, DocumentClass documentClass);

	void deleteDocClassFromProcess(Long processDocumentClassId);
}
