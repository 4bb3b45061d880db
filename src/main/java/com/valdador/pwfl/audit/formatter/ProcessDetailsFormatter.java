/*
 * Produces the audit details of an opened process history: the process name, found through the
 * workflow engine's process definition, followed by the raw process id. When no definition can be
 * found, getProcessName returns the id, so both entries then hold the same id.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ProcessDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

/**
 * Details of an opened process history (ShowProcessHistory.do): the process name and the process id. A process
 * that is gone is shown by its id.
 */
public class ProcessDetailsFormatter extends Formatter {

	public static Logger log = Logger.getLogger(ProcessDetailsFormatter.class);

	private final String processIdKey = "ProcessId";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			String processId = map.get(processIdKey);
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), getProcessName(processId));
			formattedMap.put(AuditParamsNames.PROCESS_ID.toString(), processId);
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}

	private String getProcessName(String processId) {
		try {
			// Any failure in the engine lookup or in ProcessDef, including a process that no
			// longer exists, is logged only at debug level. The id is returned instead, so format
			// still returns both entries.
			String processDefId = Shark.getInstance().getAdminInterface().getAdminMisc().getProcessDefinitionId(processId);
			return new ProcessDef(processDefId).getProcessName();
		} catch (Exception e) {
			log.debug("No definition of process " + processId + ": " + e.getMessage());
			return processId;
		}
	}
}
