package com.valdador.pwfl.workflow.process.protections;

import java.util.List;
import java.util.Map;

/**
 * Rights of users and groups to the processes of a definition, kept in the rights tree under
 * system.workflow.processes.{view,create,delete,stats,history,historycomments,dashboard}[.processDefId].
 */
public interface ProcessProtectionService {

	/** The rights that the user or group holds for all process definitions. */
	ProcessProtectionDto getGlobalProcessProtection(String processDefId, String resourceId, boolean isGroup);

	/** One entry per user and group with rights to this definition, and one per holder of global rights. */
	List<ProcessProtectionDto> getProcessProtectionsForProcess(String processDefId);

	/** Adds the flagged rights for the definition; gives the name of each added right and its path. */
	Map<String, String> addProcessProtection(ProcessProtectionDto processProtection);

	/** Sets the rights of the user or group for the definition to the flagged ones. */
	void editProcessProtection(ProcessProtectionDto processProtection);

	/** Removes every right of the user or group to the definition. */
	void deleteProcessProtection(ProcessProtectionDto processProtection);
}
